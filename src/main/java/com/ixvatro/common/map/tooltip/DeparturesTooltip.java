/*
 * A map tooltip that lists up to five departures, one row each. Every row holds a time column
 * whose form depends on the configured display type, a line name cut to nine characters, and the
 * destination wrapped over as many lines as needed. The same draw routines measure and paint: with
 * a null canvas they only grow determinedWidth and determinedHeight, which
 * determineDescriptionDimensions copies into the tooltip size. The field xOffset is the horizontal
 * cursor within a row; every time helper advances it by the width it used plus tab. Right-to-left
 * variants mirror the row by ending each piece at the given x. Without departures, the description
 * lines or a waiting text are shown.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.ui.views.departure.DepartureView.DepartureDisplayType;

import java.util.ArrayList;
import java.util.List;

public class DeparturesTooltip extends Tooltip {
	/**
	 * addDeparture silently drops every departure past this count.
	 */
	protected static final int MAX_DEPARTURES = 5;

	/**
	 * Row cursor; the draw methods' parameter of the same name is the row origin, so this.xOffset
	 * and xOffset differ throughout.
	 */
	protected int xOffset = 0;

	protected List<Departure> departures = new ArrayList<Departure>();

	protected String plannedTime;
	protected String realtime;
	protected String lineName;
	protected String towards;

	/**
	 * Holds 20 until initPaint replaces it with the width of two spaces.
	 */
	protected int tab = 20;
	/**
	 * Only grows: the widest truncated line name measured so far, used to align destinations
	 * across rows.
	 */
	protected int lineNameColumnWidth = 0;

	protected int determinedWidth = 0;
	protected int determinedHeight = 0;

	/**
	 * Sticky: once any added departure is realtime monitored, every row reserves space for the
	 * realtime column.
	 */
	protected boolean realtimeColumnPresent = false;

	protected DepartureDisplayType displayType = DepartureDisplayType.STANDARD;

	protected Paint lineNamePaint;

	protected int realtimeColor;

	/**
	 * This constructor reads no configuration, so displayType stays STANDARD and the background
	 * colour is left as the base class set it.
	 */
	protected DeparturesTooltip(Context context, int drawClass) {
		super(context, drawClass);
		realtimeColor = Color.RED;
	}

	public DeparturesTooltip(Context context, int drawClass, int realtimeColor) {
		super(context, drawClass);

		this.realtimeColor = realtimeColor;

		this.backgroundColor = AppConfig.getInstance().Map_TooltipBackgroundColor;

		String displayTypeStr = AppConfig.getInstance().Departures_DisplayType;

		// Null or "Standard" give STANDARD, "Customizer" is mapped to DELAY_ONLY_COLORED, and any
		// unrecognised string leaves the STANDARD default.
		if (displayTypeStr != null && !displayTypeStr.equals("Standard")) {
			if (displayTypeStr.equals("DelayOnly")) {
				displayType = DepartureDisplayType.DELAY_ONLY;
			} else if (displayTypeStr.equals("DelayOnlyWithColor")) {
				displayType = DepartureDisplayType.DELAY_ONLY_COLORED;
			} else if (displayTypeStr.equals("PlannedAndRealtime")) {
				displayType = DepartureDisplayType.PLANNED_AND_REALTIME;
			} else if (displayTypeStr.equals("Customizer")) {
				displayType = DepartureDisplayType.DELAY_ONLY_COLORED;
			}
		} else {
			displayType = DepartureDisplayType.STANDARD;
		}
	}

	public void addDeparture(Departure departure) {
		if (departures.size() >= MAX_DEPARTURES) {
			return;
		}

		departures.add(departure);

		realtimeColumnPresent = realtimeColumnPresent || departure.isRealtimeMonitored();

		String lineName = departure.getLineName();
		// Truncated exactly as the draw loops do, so the measured column width matches the drawn
		// text; for example "ABCDEFGHIJK" becomes "ABCDEFGHI".
		if (lineName.length() >= 9) {
			lineName = lineName.substring(0, 9);
		}
		int labelWidthPx = (int)(descriptionPaint.measureText(lineName));
		if (labelWidthPx > lineNameColumnWidth) {
			lineNameColumnWidth = labelWidthPx;
		}
	}

	@Override
	protected void determineDescriptionDimensions() {
		// Runs a full draw pass with a null canvas; height is added to, keeping what the base
		// class counted, while width is replaced.
		if (isRightToLeft) {
			drawDescriptionRTL(null, 0, 0);
		} else {
			drawDescription(null, 0, 0);
		}

		height += determinedHeight;
		width = determinedWidth;
	}

	@Override
	protected void drawDescription(Canvas canvas, int xOffset, int yOffset) {
		try {
			// Paint ascent is negative, so negating it and adding descent gives the full line
			// height; the first baseline sits one line below yOffset.
			int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());

			int currentY = yOffset + lineHeight;

			boolean isFirstLine = true;

			// DescriptionLines would also be set if setDescription was called. As this is the
			// case if no departures are found, it is currently handled just like that.
			if (departures == null || departures.size() == 0) {
				// With no departures, a missing or blank description is replaced by the waiting
				// text before the lines are drawn left-aligned.
				if (descriptionLines == null || descriptionLines.size() == 0
						|| descriptionLines.get(0).equals("")) {
					setDescription(context.getResources().getString(
							R.string.please_wait_with_dots));
				}

				for (int i = 0; i < descriptionLines.size(); i++) {
					if (canvas != null) {
						canvas.drawText(descriptionLines.get(i), xOffset,
								currentY, descriptionPaint);
					}

					if (canvas == null) {
						int textWidth = (int)(this.xOffset + xOffset + descriptionPaint
								.measureText(descriptionLines.get(i)));
						if (textWidth > determinedWidth) {
							determinedWidth = textWidth;
						}

						// Keeps the measured width from falling below the tooltip's current width.
						if (width > determinedWidth) {
							determinedWidth = width;
						}
					}

					currentY += lineHeight;
				}

				if (canvas == null) {
					determinedHeight = currentY;
				}

				return; // no further painting
			}

			for (Departure departure : departures) {
				if (displayType == DepartureDisplayType.STANDARD) {
					// Don't draw outfall departures when using standard display type
					if (departure.isOutfall()) continue;

					drawStandardTime(canvas, xOffset, currentY, departure);
				} else if (displayType == DepartureDisplayType.DELAY_ONLY_COLORED) {
					drawDelayColored(canvas, xOffset, currentY, departure);
				} else if (displayType == DepartureDisplayType.CUSTOM) {
					// The customizer returns the cursor after its own drawing; an unchanged value
					// means it drew nothing.
					int customXOffset = AppConfig.getInstance().DepartureView_Customizer
							.drawDepartureTimeForDeparturesTooltip(canvas, xOffset, currentY, departure,
									this.xOffset);
					if (this.xOffset != customXOffset) {
						this.xOffset = customXOffset;
					} else {
						// customized time output drew nothing, so draw the time the standard way
						drawStandardTime(canvas, xOffset, currentY, departure);
					}
				} else {
					// Every type not handled above, DELAY_ONLY and PLANNED_AND_REALTIME included,
					// is drawn here.
					drawPlannedAndRealtime(canvas, xOffset, currentY, departure);
				}

				if (departure.getLineName().length() < 9) {
					lineName = departure.getLineName();
				} else {
					lineName = departure.getLineName().substring(0, 9);
				}

				if (canvas != null) {
					if (lineNamePaint == null) {
						canvas.drawText(lineName, xOffset + this.xOffset, currentY, descriptionPaint);
					} else {
						canvas.drawText(lineName, xOffset + this.xOffset, currentY, lineNamePaint);
					}
				}

				// Jumping by the widest name plus tab, rather than this name's width, lines
				// destinations up in one column.
				this.xOffset += lineNameColumnWidth + tab;

				isFirstLine = false;

				this.towards = departure.getTowardsText();
				// Wraps to the width left after the columns; each wrapped line moves currentY
				// down, so a row is as tall as its destination text.
				List<String> towardsLines = TextHelper.wrapText(towards, descriptionPaint,
						maxWidth - this.xOffset);

				for (String line : towardsLines) {
					if (canvas != null) {
						canvas.drawText(line, this.xOffset + xOffset, currentY, descriptionPaint);
					}

					currentY += lineHeight;

					if (canvas == null) {
						int textWidth = (int)(this.xOffset + xOffset + descriptionPaint.measureText(line));
						if (textWidth > determinedWidth) {
							determinedWidth = textWidth;
						}
					}
				}

				// Resets the cursor so the next row starts at its origin.
				this.xOffset = 0;
			}

			if (isFirstLine) {
				List<String> descriptionLines = TextHelper.wrapText(context.getResources().getString(
						R.string.error_no_departures_tooltip),
						descriptionPaint, maxWidth - this.xOffset);

				for (int i = 0; i < descriptionLines.size(); i++) {
					if (canvas != null) {
						canvas.drawText(descriptionLines.get(i), xOffset, currentY, descriptionPaint);
					}

					if (canvas == null) {
						int textWidth = (int)(this.xOffset + xOffset
								+ descriptionPaint.measureText(descriptionLines.get(i)));
						if (textWidth > determinedWidth) {
							determinedWidth = textWidth;
						}

						if (width > determinedWidth) {
							determinedWidth = width;
						}
					}

					currentY += lineHeight;
				}

			}

			if (canvas == null) {
				determinedHeight = currentY;
			}
		} catch (Exception ex) {
			MDVLogger.e("DeparturesTooltip", ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Here the xOffset parameter is the right edge; each piece is drawn ending at xOffset minus
	 * the cursor, so its left edge is that minus its own width.
	 */
	protected void drawDescriptionRTL(Canvas canvas, int xOffset, int yOffset) {
		try {
			int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());

			int currentY = yOffset + lineHeight;

			// DescriptionLines would also be set if setDescription was called. As this is the
			// case if no departures are found, it is currently handled just like that.
			if (departures == null || departures.size() == 0) {
				if (descriptionLines == null || descriptionLines.size() == 0
						|| descriptionLines.get(0).equals("")) {
					setDescription(context.getResources().getString(
							R.string.please_wait_with_dots));
				}

				for (int i = 0; i < descriptionLines.size(); i++) {
					int textWidth = (int) descriptionPaint.measureText(descriptionLines.get(i));
					if (canvas != null) {
						canvas.drawText(descriptionLines.get(i), xOffset
								- this.xOffset - textWidth, currentY, descriptionPaint);
					}

					if (canvas == null) {
						int _textWidth = xOffset + this.xOffset + textWidth;
						if (_textWidth > determinedWidth) {
							determinedWidth = _textWidth;
						}

						if (width > determinedWidth) {
							determinedWidth = width;
						}
					}

					currentY += lineHeight;
				}

				if (canvas == null) {
					determinedHeight = currentY;
				}

				return; // no further painting
			}

			for (Departure departure : departures) {
				// Each row's cursor starts at 10, leaving a margin from the right edge; the
				// left-to-right version starts at 0.
				this.xOffset = 10;
				if (displayType == DepartureDisplayType.STANDARD) {
					drawStandardTimeRTL(canvas, xOffset - this.xOffset, currentY, departure);
				} else if (displayType == DepartureDisplayType.DELAY_ONLY_COLORED) {
					drawDelayColoredRTL(canvas, xOffset - this.xOffset, currentY, departure);
				} else if (displayType == DepartureDisplayType.CUSTOM) {
					int customXOffset = AppConfig.getInstance().DepartureView_Customizer
							.drawDepartureTimeForDeparturesTooltip(canvas, xOffset, currentY,
									departure, this.xOffset);

					if (this.xOffset != customXOffset) {
						this.xOffset = customXOffset;
					} else {
						// customized time output drew nothing, so draw the time the standard way
						drawStandardTimeRTL(canvas, xOffset, currentY, departure);
					}

				} else {
					drawPlannedAndRealtimeRTL(canvas, xOffset - this.xOffset, currentY, departure);
				}

				if (departure.getLineName().length() < 9) {
					lineName = departure.getLineName();
				} else {
					lineName = departure.getLineName().substring(0, 9);
				}

				int textWidth = (int) descriptionPaint.measureText(lineName);
				if (canvas != null) {
					canvas.drawText(lineName, xOffset - this.xOffset - textWidth, currentY,
							descriptionPaint);
				}

				this.xOffset += lineNameColumnWidth + tab;

				this.towards = departure.getTowardsText();
				List<String> towardsLines = TextHelper.wrapText(towards, descriptionPaint,
						maxWidth - this.xOffset);

				for (String line : towardsLines) {
					if (canvas != null) {
						textWidth = (int) descriptionPaint.measureText(line);
						canvas.drawText(line, xOffset - this.xOffset - textWidth, currentY,
								descriptionPaint);
					}

					currentY += lineHeight;

					if (canvas == null) {
						int _textWidth = xOffset + this.xOffset
								+ (int) descriptionPaint.measureText(line);
						if (_textWidth > determinedWidth) {
							determinedWidth = _textWidth;
						}
					}
				}
			}

			if (canvas == null) {
				determinedHeight = currentY;
			}
		} catch (Exception ex) {
			MDVLogger.e("DeparturesTooltip", ex.getLocalizedMessage(), ex);
		}
	}

	protected void drawDelayColored(Canvas canvas, int xOffset, int currentY, Departure departure) {
		plannedTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), null);
		if (canvas != null) {
			canvas.drawText(plannedTime, xOffset, currentY, descriptionPaint);
		}

		this.xOffset += (descriptionPaint.measureText(plannedTime) + tab);

		// Delay is only handled when there actually is real time monitoring.
		int delayTime = (int) ((departure.getRealtimeDepartureTime() - departure
				.getPlannedDepartureTime()) / 60000);
		realtime = ((delayTime >= 0) ? "+" : "") + delayTime;
		if (realtimeColumnPresent && departure.isRealtimeMonitored()) {
			// Green when on time or early, red when late.
			int color = (delayTime <= 0) ? Color.rgb(0, 170, 0) : Color.RED;
			descriptionPaint.setColor(color);
			if (canvas != null) {
				canvas.drawText(realtime, xOffset + this.xOffset, currentY, descriptionPaint);
			}
			// The paint is shared with every other text, so its base colour is restored right
			// away.
			descriptionPaint.setColor(getFontColorDescription());
		}

		// Space is reserved whenever any departure is monitored, even if nothing was drawn for
		// this row, so the columns stay aligned.
		if (realtimeColumnPresent) {
			this.xOffset += (descriptionPaint.measureText(realtime) + tab);
		}
	}

	protected void drawDelayColoredRTL(Canvas canvas, int xOffset, int currentY, Departure departure) {
		// Cursor before this helper; this.xOffset minus startOffset is how far left of the given
		// edge the realtime text must end.
		int startOffset = this.xOffset;
		plannedTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), null);
		int textWidth = (int) descriptionPaint.measureText(plannedTime);
		if (canvas != null) {
			canvas.drawText(plannedTime, xOffset - textWidth, currentY, descriptionPaint);
		}

		this.xOffset += (textWidth + tab);

		// Delay is only handled when there actually is real time monitoring.
		int delayTime = (int) ((departure.getRealtimeDepartureTime() - departure
				.getPlannedDepartureTime()) / 60000);
		realtime = ((delayTime >= 0) ? "+" : "") + delayTime;
		textWidth = (int) descriptionPaint.measureText(realtime);
		if (realtimeColumnPresent && departure.isRealtimeMonitored()) {
			int color = (delayTime <= 0) ? Color.rgb(0, 170, 0) : Color.RED;
			descriptionPaint.setColor(color);
			if (canvas != null) {
				// Example: startOffset 10, planned width 40, tab 8 leaves this.xOffset at 58, so
				// the realtime text ends 48 pixels left of the passed edge.
				canvas.drawText(realtime, xOffset - (this.xOffset - startOffset) - textWidth, currentY, descriptionPaint);
			}
			descriptionPaint.setColor(getFontColorDescription());
		}

		if (realtimeColumnPresent) {
			this.xOffset += (textWidth + tab);
		}
	}

	protected void drawPlannedAndRealtime(Canvas canvas, int xOffset, int currentY, Departure departure) {
		plannedTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), null);
		if (canvas != null) {
			canvas.drawText(plannedTime, xOffset, currentY, descriptionPaint);
		}

		this.xOffset += (descriptionPaint.measureText(plannedTime) + tab);

		realtime = DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), null);
		// The realtime time is drawn only when it differs from the planned one, compared exactly
		// in milliseconds.
		if (realtimeColumnPresent && departure.getPlannedDepartureTime() != departure
								.getRealtimeDepartureTime()) {
			descriptionPaint.setColor(realtimeColor);
			if (canvas != null) {
				canvas.drawText(realtime, xOffset + this.xOffset, currentY, descriptionPaint);
			}
			descriptionPaint.setColor(getFontColorDescription());
		}

		if (realtimeColumnPresent) {
			this.xOffset += (descriptionPaint.measureText(realtime) + tab);
		}
	}

	protected void drawPlannedAndRealtimeRTL(Canvas canvas, int xOffset, int currentY, Departure departure) {
		int startOffset = this.xOffset;
		plannedTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), null);
		int textWidth = (int) descriptionPaint.measureText(plannedTime);
		if (canvas != null) {
			canvas.drawText(plannedTime, xOffset - textWidth, currentY, descriptionPaint);
		}

		this.xOffset += (textWidth + tab);

		realtime = DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), null);
		textWidth = (int) descriptionPaint.measureText(realtime);
		if (realtimeColumnPresent && departure.getPlannedDepartureTime() != departure
								.getRealtimeDepartureTime()) {
			descriptionPaint.setColor(realtimeColor);
			if (canvas != null) {
				canvas.drawText(realtime, xOffset - (this.xOffset - startOffset) - textWidth, currentY, descriptionPaint);
			}
			descriptionPaint.setColor(getFontColorDescription());
		}

		if (realtimeColumnPresent) {
			this.xOffset += (textWidth + tab);
		}
	}

	protected void drawStandardTime(Canvas canvas, int xOffset, int currentY, Departure departure) {
		// The standard form shows the realtime departure time, stored in the plannedTime field.
		plannedTime = DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), null);
		if (canvas != null) {
			canvas.drawText(plannedTime, xOffset, currentY, descriptionPaint);
		}
		this.xOffset += (descriptionPaint.measureText(plannedTime) + tab);
	}

	protected void drawStandardTimeRTL(Canvas canvas, int xOffset, int currentY, Departure departure) {
		plannedTime = DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), null);
		int textWidth = (int) descriptionPaint.measureText(plannedTime);
		if (canvas != null) {
			canvas.drawText(plannedTime, xOffset - textWidth, currentY, descriptionPaint);
		}
		this.xOffset += (textWidth + tab);
	}

	@Override
	protected void initPaint() {
		super.initPaint();

		// Description text is drawn four units smaller than the configured size, and tab is
		// measured after that so it matches the smaller text.
		descriptionPaint.setTextSize(getFontSizeDescription() - 4);
		if (lineNamePaint != null) {
			lineNamePaint.setTextSize(getFontSizeDescription() - 4);
		}

		tab = (int) descriptionPaint.measureText("  ");
	}

	/**
	 * Used for line names only in the left-to-right layout; its text size is adjusted only if it
	 * is set before initPaint runs.
	 */
	public void setLineNamePaint(Paint paint) {
		lineNamePaint = paint;
	}
}
