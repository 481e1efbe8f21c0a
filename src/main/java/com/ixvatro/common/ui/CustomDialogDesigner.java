package com.ixvatro.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog whose frame comes from the Builder's layouts. List rows that have an icon are tracked so
 * their image can be swapped while the dialog is shown.
 */
public class CustomDialogDesigner extends Dialog {
	
    /**
     * One ImageView per list row built with an icon, in row order. It is filled only by
     * Builder.create().
     */
    private List<ImageView> listItemIcons = new ArrayList<ImageView>();
    /**
     * Set by create(). It tells onWindowFocusChanged to start the progress animation.
     */
    private boolean dialogShowProgress = false;
	
	public CustomDialogDesigner(Context context) {
		super(context);

		// A transparent window background lets only the inflated layout's own background show,
		// without the theme's default frame behind it.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	public CustomDialogDesigner(Context context, int theme) {
		super(context, theme);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	/**
	 * The position indexes the icon list, not the list items, and must lie in 0..size-1. The
	 * lookup runs before the null check, so an out-of-range position throws
	 * IndexOutOfBoundsException. Example: rows A (no icon) and B (icon) make B position 0.
	 */
	public void updateListItem(final int position, int resId) {
		if (listItemIcons.get(position) != null) 
			listItemIcons.get(position).setImageResource(resId);
	}
	
	public void setDialogShowProgress(boolean showProgress) {
		this.dialogShowProgress = showProgress;
	}
	
	public List<ImageView> getListItemIcons() {
		return listItemIcons;
	}

	/**
	 * This only has an effect when the layout holds R.id.message, which means the simple message
	 * content was used. Otherwise it does nothing. setText runs from the view's message queue, on
	 * the UI thread.
	 */
	public void setMessage(final String message) {
		final TextView tv = (TextView) findViewById(R.id.message);
		if (tv == null) return;
		
		tv.post(new Runnable() {
			@Override
			public void run() {
				tv.setText(message);
			}
		});
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // An AnimationDrawable can only be started once the window is attached, so the animation
        // starts on focus. This needs R.id.progress_bar to have the rotation animation as its
        // background, which create() sets only for the message layout with progress enabled.
        if (dialogShowProgress) {
        	ImageView imageView = (ImageView) findViewById(R.id.progress_bar);
        	if ((imageView != null) && (imageView.getBackground() instanceof AnimationDrawable)) {
        		((AnimationDrawable) imageView.getBackground()).start();
        	}
        }
    }
	
	/**
	 * The setters only record values, except colours, which are parsed or resolved at once.
	 * create() builds the views from them.
	 */
	public static class Builder { 
		
		private Context context;
		private String message;
		private String title, subTitle;
		private String positiveButtonText;
		private String negativeButtonText;
		private View contentView;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
        private DialogInterface.OnDismissListener onDismissListener;
		private int backgroundColor = 0xffffffff;
        private int titleTextColor = 0xffffffff;
		private int negativeButtonBackroundResId = -1;
		private int positiveButtonBackroundResId = -1;
        
        private boolean showProgress = false;
        private int titleDrawableResID = -1;
        
	    /**
	     * List item bookkeeping. Styles, disabled flags and drawables are keyed by the item's
	     * index in listItems.
	     */
	    private List<View> listItems = new ArrayList<View>();
	    private List<Integer> listItemStyles = new ArrayList<Integer>();
        private List<Integer>listItemsDisabled = new ArrayList<Integer>();
        private Map<Integer, Integer> listItemDrawablesTable = new HashMap<Integer, Integer>();
        private DialogInterface.OnClickListener onClickListener;
        private int contentResId = -1;
                
		// Close button
		private DialogInterface.OnClickListener onCloseButtonListener;
        private int closeButtonTextResId = R.string.close;
		
		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the dialog background color.
		 * @param backgroundColor the background color
		 * @return this
		 */
		public Builder setBackground(final String backgroundColor) {
		    // Color.parseColor throws IllegalArgumentException for an unrecognised string. It
		    // accepts forms such as "#ff0000" or "#80ff0000".
		    this.backgroundColor = Color.parseColor(backgroundColor);
		    
		    return this;
		}
		
		/**
		 * Set the dialog background color.
		 * @param backgroundColorResId the background color resource ID
		 * @return this
		 */
		public Builder setBackground(final int backgroundColorResId) {
			// The colour is resolved immediately against the builder's context.
			this.backgroundColor = this.context.getResources().getColor(backgroundColorResId);
			
			return this;
		}
		
		/**
		 * Set the dialog message from string resource.
		 * @param messageResId the string resource.
		 * @return this
		 */
		public Builder setMessage(final int messageResId) {
		    // getText returns a CharSequence. The cast assumes the resource is plain text and not
		    // styled.
		    message = (String) this.context.getText(messageResId);
		    
		    return this;
		}
		
		/**
		 * Set the dialog message from String.
		 * @param message the message to be set
		 * @return this
		 */
		public Builder setMessage(final String message) {
			this.message = message;
			
			return this;
		}
		
		/**
		 * Set the title using the given resource ID.
		 * @param titleResId the title as a resource ID
		 * @return this
		 */
		public Builder setTitle(final int titleResId) {
			title = (String) this.context.getText(titleResId);
			
			return this;
		}
		
		/**
		 * Set the title displayed in the dialog.
		 * @param title the title to be set.
         *
         * @return this.
		 */
		public Builder setTitle(final String title) {
		    this.title = title;
		    
		    return this;
		}
		
		/**
         * Set the title text color using the given resource ID.
         *
         * @param titleTextColorResId
         *         the title text color as a resource ID
         *
         * @return this.
         */
        public Builder setTitleTextColor(final int titleTextColorResId) {
            titleTextColor = this.context.getResources().getColor(titleTextColorResId);
            
            return this;
        }
		
		/**
         * Set the title text color displayed in the dialog.
         *
         * @param titleTextColor
         *         the title text color to be set.
         *
         * @return this.
         */
        public Builder setTitleTextColor(final String titleTextColor) {
            this.titleTextColor = Color.parseColor(titleTextColor);
            
            return this;
        }
       
		/**
		 * Set the subtitle using the given resource ID.
		 * @param subTitleResId the subtitle as a resource ID
		 * @return this
		 */
		public Builder setSubTitle(final int subTitleResId) {
			subTitle = (String) this.context.getText(subTitleResId);

			return this;
		}

		/**
		 * Set the subtitle displayed in the dialog.
		 * @param subTitle the subtitle to be set.
		 */
		public Builder setSubTitle(final String subTitle) {
			this.subTitle = subTitle;

			return this;
		}
		
		/**
		 * Set the content view to be used.
		 * @param view the content view.
		 */
		public Builder setContentView(final View view) {
			contentView = view;
			
			return this;
		}
		
		/**
		 * The layout is inflated into the content area in create(). It takes precedence over a
		 * View passed to setContentView(View).
		 */
		public Builder setContentView(final int contentResId) {
            this.contentResId = contentResId;
            
            return this;
        }
		
		/**
		 * Set the Positive button and its listener
		 * @param positiveButtonTextResId the positive button text resource ID
		 * @param listener the listener associated with the positive button
		 * @return this
		 */
		public Builder setPositiveButton(final int positiveButtonTextResId,
				                         final DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) this.context.getText(positiveButtonTextResId);
			positiveButtonClickListener = listener;
			
			return this;
		}

        /**
         * Set the Positive button and its listener
         *
         * @param positiveButtonTextResId
         *         the positive button text resource ID
         * @param positiveButtonBackroundResId
         *         the positive button background drawable resource ID
         * @param listener
         *         the listener associated with the positive button
         *
         * @return this
         */
        public Builder setPositiveButton(final int positiveButtonTextResId,
                                         final int positiveButtonBackroundResId,
                                         final DialogInterface.OnClickListener listener) {
            setPositiveButton(positiveButtonTextResId, listener);
            this.positiveButtonBackroundResId = positiveButtonBackroundResId;
            
            return this;
        }
		
        /**
		 * Set the Positive button and its listener
         *
		 * @param positiveButtonText
         *         the positive button text
		 * @param listener
         *         the listener associated with the positive button
		 *
         * @return this
         */
		public Builder setPositiveButton(final String positiveButtonText,
				                         final DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			positiveButtonClickListener = listener;
			
			return this;
		}
		
        /**
         * Set the Negative button and its listener
         *
         * @param negativeButtonTextResId
         *         the negative button text resource ID
         * @param listener
         *         the listener associated with the negative button
         *
         * @return this
         */
        public Builder setNegativeButton(final int negativeButtonTextResId,
                                         final android.content.DialogInterface.OnClickListener listener) {
            negativeButtonText = (String) this.context.getText(negativeButtonTextResId);
            negativeButtonClickListener = listener;

            return this;
        }
        
        /**
	     * Set the Negative button and its listener
         *
	     * @param negativeButtonTextResId
         *         The negative button text resource ID
	     * @param negativeButtonBackroundResId
         *         The negative button background resource ID
	     * @param listener
         *         The listener associated with the negative button
	     *
         * @return this
         */
	    public Builder setNegativeButton(final int negativeButtonTextResId,
                                         final int negativeButtonBackroundResId,
	                                     final android.content.DialogInterface.OnClickListener listener) {
            setNegativeButton(negativeButtonTextResId, listener);
	        this.negativeButtonBackroundResId = negativeButtonBackroundResId;
	        
	        return this;
	    }

	    /**
         * Set the Negative button and its listener
         *
         * @param negativeButtonText
         *         the negative button text
         * @param listener
         *         the listener associated with the negative button
         *
         * @return this
         */
        public Builder setNegativeButton(final String negativeButtonText,
                                         final android.content.DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            negativeButtonClickListener = listener;

            return this;
        }
        
        /**
         * Creates a {@link Dialog} with the arguments supplied to this builder.
         *
         * Calling this method does not display the dialog.
         */
        public CustomDialogDesigner create() {
            // Obtain the layout inflater
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Instantiate the custom dialog designer allocating the custom theme
            final CustomDialogDesigner dialog = new CustomDialogDesigner(context, R.style.Dialog);
            // Inflated without a parent, so the root's XML layout params are not applied. The
            // params are given in addContentView instead.
            View layout = inflater.inflate(R.layout.dialog_designer_frame, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            // Check if has been selected a background color and set it
            if (backgroundColor != -1) { 
                layout.setBackgroundColor(backgroundColor);
            }
            
            // Check if a title was specified and set it
            if ((title == null) || (title.length() == 0)) {
            	// Just hide the title bar
                LinearLayout titleBar = (LinearLayout) layout.findViewById(R.id.title_bar);
                if (titleBar != null) {
                    titleBar.setVisibility(View.GONE);
                }
            }
            else {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
                if (titleTextColor != -1) {
                	((TextView) layout.findViewById(R.id.title)).setTextColor(titleTextColor);
                }
                if (subTitle != null) {
                	TextView subTitleTV = (TextView) layout.findViewById(R.id.subtitle);
                	if (subTitleTV != null) {
	                	subTitleTV.setText(subTitle);
                	}
                }
                
                // Title icon
                final ImageView titleIcon = (ImageView) layout.findViewById(R.id.title_icon);
                if ((titleDrawableResID != -1) && AppConfig.getInstance().CustomDialog_ShowTitleIcons) {
                	titleIcon.setImageResource(titleDrawableResID);
                }
                else {
                	// Hide the title icon
                	titleIcon.setVisibility(View.GONE);
                }
            }
            
            // Both containers must exist in dialog_designer_frame; they are used without a null
            // check.
            LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.content);
            LinearLayout buttonBar = (LinearLayout) layout.findViewById(R.id.button_bar);
            // The content modes are exclusive, in this order: list items, then the message (only
            // when no custom content is set), then custom content.
            if (!listItems.isEmpty()) {
                LinearLayout.LayoutParams viewLayoutParams =
                		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		                                              LinearLayout.LayoutParams.MATCH_PARENT);

                LinearLayout.LayoutParams rowLayoutParams =
		        		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		        				                      LinearLayout.LayoutParams.MATCH_PARENT);
                rowLayoutParams.gravity = Gravity.CENTER;
                
                // getDimension returns pixels, and the cast truncates the fraction.
                final int containerMargin = 
                		(int) context.getResources().getDimension(R.dimen.container_margin);
                for (int i = 0; i < listItems.size(); i++) {
		            	View view = listItems.get(i);
		            	
                    // The final copy j gives each listener its own row index, which is passed as
                    // "which" to onClickListener.
                    if ((onClickListener != null) && !listItemsDisabled.contains(i)) {
		            		final int j = i;
			                view.setOnClickListener(new View.OnClickListener() {
			                    @Override
			                    public void onClick(View v) {
			                        onClickListener.onClick(dialog, j);
			                    }
			                });
		            	}
		            	else {
		            		// No listener set or the item is disabled, so the item is not clickable
		            		view.setClickable(false);
		            	}
                    
                    // Views that are not TextViews get no styling and no icon row, even when a
                    // drawable was recorded for their index.
                    if (!(view instanceof TextView)) {
                        // Just add the view as is
                        contentLayout.addView(view);
                    } 
                    else {
                        // Apply the default style for the list items
                        final TextView listItemTV = (TextView) view;
                        listItemTV.setGravity(Gravity.CENTER_VERTICAL);
                        view.setLayoutParams(viewLayoutParams);
                        view.setBackgroundResource(R.drawable.list_item_background);
                        
                        view.setPadding(0, containerMargin, containerMargin, containerMargin);
                        // Items added with defaultStyle false keep their own size, colour and
                        // height.
                        if (!listItemStyles.contains(i)) {
                            listItemTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                            listItemTV.setTextColor(0xff000000);
                            listItemTV.setIncludeFontPadding(false);
                            listItemTV.setMinHeight(
                            		(int) context.getResources().getDimension(R.dimen.listItemHeight));
                            // getCompoundDrawables returns {left, top, right, bottom}. With a left
                            // drawable and a 16px margin, the padding becomes (0, 8, 16, 8).
                            if ((listItemTV.getCompoundDrawables() != null) && (listItemTV.getCompoundDrawables()[0] != null)) {
                            	final int containerHalfMargin = containerMargin / 2;
                                listItemTV.setPadding(0, containerHalfMargin, containerMargin, containerHalfMargin);
                            }
                            else if ((listItemTV.getCompoundDrawables() != null)
                            		&& (listItemTV.getCompoundDrawables()[0] == null)
                            		&& (listItemTV.getCompoundDrawables()[2] == null)) {
                            	// With no left or right drawable and no icon row, the left margin
                            	// is added too. With a 16px margin, the padding becomes (16, 8,
                            	// 16, 8).
                            	if (!listItemDrawablesTable.containsKey(i)) {
                            		final int containerHalfMargin = containerMargin / 2;
	                                view.setPadding(containerMargin,
	                                		        containerHalfMargin,
	                                		        containerMargin,
	                                		        containerHalfMargin);
                            	}
                            }
                        }
                        
                        // Add the drawable container padding & and add the view
                        listItemTV.setCompoundDrawablePadding(
                        		(int) UIHelper.convertDpToPixel(6, context));
                        // The icon and the text are placed side by side in a horizontal row. The
                        // row, not the text view, carries the list background.
                        if (listItemDrawablesTable.containsKey(i)) {
                            ImageView imageView = new ImageView(context);
                            imageView.setLayoutParams(rowLayoutParams);
                            int containerMarginValue = 
	                        		(int) context.getResources().getDimension(R.dimen.container_margin);
                            imageView.setPadding(containerMarginValue, 0, containerMarginValue, 0);
                            imageView.setImageResource(listItemDrawablesTable.get(i));
                            // Tapping the icon reports the same index as tapping the text.
                            if (onClickListener != null) {
                            		final int j = i;
	                            imageView.setOnClickListener(new View.OnClickListener() {
	                                @Override
	                                public void onClick(View v) {
	                                    onClickListener.onClick(dialog, j);
	                                }
	                            });
                            }
                            
                            // Create a layout for holding the drawable and the list item
                            LinearLayout.LayoutParams rowViewLayoutParams = 
                            		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						                                          LinearLayout.LayoutParams.WRAP_CONTENT);
                            rowViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                            LinearLayout rowView = new LinearLayout(context);
                            rowView.setBackgroundResource(R.drawable.list_item_background);
                            rowView.setOrientation(LinearLayout.HORIZONTAL);
                            rowView.addView(imageView);
                            rowView.addView(view);
                            rowView.setLayoutParams(rowViewLayoutParams);
                            // The row is added to the content, so the text view's parent is the
                            // row.
                            contentLayout.addView(rowView);
                            
                            // Keep track of the row image resource. This will be updated if required
                            dialog.getListItemIcons().add(imageView);
                        }
                        else {
                        	// Add the list item to the layout
                            contentLayout.addView(view);
                        }
                    }
                    
                    // Add the row separator
	                contentLayout.addView(generateSeparator());
                }
                
                // Reset the data structures used for list items
                listItems.clear();
                // After the loop these views have parents. Clearing the lists keeps a second
                // create() from adding the same views again, which would make addView throw
                // IllegalStateException.
                listItemDrawablesTable.clear();
                listItemStyles.clear();
                listItemsDisabled.clear();
            }
            else if ((contentView == null) && (contentResId < 0)){
                // With no message, the content area stays empty.
                if (message != null) {
                	// Inflate and set the content view to specified layout
                	inflater.inflate(R.layout.dialog_simple_content, contentLayout, true);
                	
                	// This view comes from dialog_simple_content. Its animation is started in
                	// onWindowFocusChanged, not here.
                	ImageView progressBar = (ImageView) layout.findViewById(R.id.progress_bar);
                    if(!showProgress) {
                    	progressBar.setVisibility(View.GONE);
                    }
                    else {
                    	// Custom progress bar
                    	progressBar.setBackgroundResource(R.anim.progressbar_rotation);
                    }
                    
                    // Set the dialog message
                    TextView mMessageTV = (TextView) layout.findViewById(R.id.message);
                    if (mMessageTV != null) {
                        mMessageTV.setText(message);
                    }
                }
            }
            else {            	
            	// A layout resource wins when both a resource and a View were set.
            	if (contentResId >= 0) {
            		inflater.inflate(contentResId, contentLayout, true);
            	}
            	else {
	                contentLayout.addView(contentView);
            	}
            }
    
            // Add the buttons; without buttons or content a simple close button is used as default
            if ((positiveButtonText == null) && (negativeButtonText == null)
            		&& (contentView == null) && (contentResId == -1)) {
                // The close button appears when no button text and no custom content were set.
                // This includes dialogs showing list items or a message.
                int buttonHeight = 
                		(int) context.getResources().getDimension(R.dimen.buttonHeight);
                LinearLayout.LayoutParams buttonLayoutParams = 
                		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                				                      buttonHeight);
                
                int containerMargin = (int) context.getResources().getDimension(R.dimen.container_margin);
                buttonLayoutParams.setMargins(containerMargin, containerMargin, containerMargin, containerMargin);
                Button closeButton = new Button(context);
                closeButton.setLayoutParams(buttonLayoutParams);
                closeButton.setText(closeButtonTextResId);
                closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                
                // Use default OnClickListener if one wasn't specified
                if (onCloseButtonListener != null) {
	                // A custom listener replaces the default dismiss, so it must dismiss the
	                // dialog itself. It receives BUTTON_POSITIVE.
	                closeButton.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        onCloseButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	                    }
	                });
                }
                else { 
                	closeButton.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        dialog.dismiss();
	                    }
	                });
                }
                
                // Add the close button to the dialog
                buttonBar.addView(closeButton);
            }
            else if (((positiveButtonText != null)
                    && (negativeButtonText != null))) {
                // One LayoutParams instance is shared by both buttons. Changing it changes the
                // layout of both.
                LinearLayout.LayoutParams buttonLayoutParams =
                		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                				                      LinearLayout.LayoutParams.WRAP_CONTENT);
                int buttonMargin = (int) context.getResources().getDimension(R.dimen.container_margin);
                buttonLayoutParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
                
                // Add the positive button + listener on
                Button positiveButton = new Button(context);
                positiveButton.setText(positiveButtonText);
                // The positive button uses 20sp text; the negative keeps the Button default size.
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                positiveButton.setLayoutParams(buttonLayoutParams);
                // Without a listener, tapping the button does nothing and the dialog stays open.
                if (positiveButtonClickListener != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog,
                            		                            DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
                buttonBar.addView(positiveButton);
                
                // Add the negative button + listener on
                Button negativeButton = new Button(context);
                negativeButton.setText(negativeButtonText);
                negativeButton.setLayoutParams(buttonLayoutParams);
                if (negativeButtonClickListener != null) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog,
                            		                            DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
                
                // Add the negative button to the dialog
                buttonBar.addView(negativeButton);
            }
            else if (negativeButtonText != null) {
                LinearLayout.LayoutParams buttonLayoutParams =
                		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                				                      LinearLayout.LayoutParams.WRAP_CONTENT);
                int buttonMargin = (int) context.getResources().getDimension(R.dimen.container_margin);
                buttonLayoutParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
                
                // Add the negative button + listener on
                Button negativeButton = new Button(context);
                negativeButton.setText(negativeButtonText);
                negativeButton.setLayoutParams(buttonLayoutParams);
                if (negativeButtonClickListener != null) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog,
                            		                            DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
                
                // Add the negative button to the dialog
                buttonBar.addView(negativeButton);
            }
            
            // Set the dismiss listener, if one was set
            if (onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener);
            }
            
            buttonBar.requestLayout();
            // This lets onWindowFocusChanged start the progress animation.
            dialog.setDialogShowProgress(showProgress);
            
            // Set the layout of the dialog
            dialog.setContentView(layout);
            
            // The dialog is returned without being shown; the caller must call show().
            return dialog;
        }
	    
	    /**
	     * Toggle the use of the standard progress bar.
	     * @param showProgress the toggle value
	     * @return this
	     */
	    public Builder setShowProgress(boolean showProgress) {
	        this.showProgress = showProgress;
	        
	        return this;
	    }
	    
	    /**
	     * Set the custom title ICON.
	     *
	     * @param resId
         *         Custom title ICON resource ID.
	     */
	    public void setTitleDrawable(int resId) {
	    	// Returns void, so it cannot be chained. The icon appears only if a title is set and
	    	// AppConfig's CustomDialog_ShowTitleIcons is true.
	    	titleDrawableResID = resId;
	    }
	    
	    /**
	     * Add the specified list items to the list.
	     *
	     * @param view
         *         The list item.
	     * @param defaultStyle
         *         The default style flag.
	     */
	    public void addListItem(View view, boolean defaultStyle) {
	        // The size is read before the add, so it equals the new item's index. Example: with
	        // two items already added, the index is 2.
	        if (!defaultStyle) {
	            int index = listItems.size();
	            listItemStyles.add(index);
	        }
	        listItems.add(view);
	    }
	    
	    /**
         * Add the specified list items to the list.
         * @param view the list item
         * @param drawableResId the drawable resource ID
         * @param defaultStyle the default style flag
         * @param enabled whether the list item is clickable
         *
         * @return this
         */
        public Builder addListItem(View view, int drawableResId, boolean defaultStyle, boolean enabled) {
            // Add the index to the list item
            if (!defaultStyle) {
                listItemStyles.add(listItems.size());
            }
            
            // Add the index to the the disabled list item
            if (!enabled) {
            	// This index is read in create(). Such an item gets no click listener and is made
            	// non-clickable.
            	listItemsDisabled.add(listItems.size());
            }
            
            // Add the drawable to the table. The item should be painted if ID is specified
            listItemDrawablesTable.put(listItems.size(), drawableResId);
            // Every item added here has a drawable entry. If it is a TextView, it therefore gets
            // an icon row and a slot in the dialog's icon list.
            listItems.add(view);
            
            return this;
        }
	    
	    /**
	     * Generate a separator.
	     *
         * @return the row sepeparator
	     */
	    protected View generateSeparator() {
	        return UIHelper.generateSeparatorView(context);
	    }
	    
	    /**
	     * Set the list items onClickListener.
	     *
	     * @param listener
         *         The listener.
         *
         * @return this
	     */
	    public Builder setOnClickListener(DialogInterface.OnClickListener listener) {
	    	// The listener receives the dialog and the row index as "which".
	    	onClickListener = listener;
	    	
	    	return this;
	    }
	    
	    /**
         * Set the dismiss listener.
         *
         * @param listener
         *         The listener.
         *
         * @return this
         */
        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            
            return this;
        }
	    
	    /**
		 * Set the Close button listener
		 * @param listener the listener associated with the close button.
		 * @return this
		 */
		public Builder setOnCloseButtonListener(DialogInterface.OnClickListener listener) {
			this.onCloseButtonListener = listener;
			
			return this;
		}
		
		/**
		 * Set a specific close button text.
		 * @param closeButtonTextResId the resource ID of the text used for the close button
		 */
		public void setCloseButtonText(int closeButtonTextResId) {
		    // Returns void, so it cannot be chained. Only the default close button uses this text.
		    this.closeButtonTextResId = closeButtonTextResId;
		}
	}
}
