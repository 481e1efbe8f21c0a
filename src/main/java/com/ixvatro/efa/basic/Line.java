/*
 * Models one transit line as a serializable value. It holds the identifying parts (net, branch,
 * id, extension, direction, project), display data, mode codes, validity and push settings, plus
 * the stop sequences whose route points give its map extent. getEfaLineID joins the identifying
 * parts into a colon-separated efa ID, setFromEfaID splits such an ID back out, and
 * getPushIdentifier builds a shorter key from the same parts when no push key is set. Three
 * equality checks compare different subsets of those parts, and equals(Line) matches hashCode.
 * copy goes through the private constructor, which replaces each stop sequence by its copy but
 * shares the push property.
 */
package com.ixvatro.efa.basic;

import android.graphics.Rect;
import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;

public class Line implements Serializable {
	
	/**
	 * Marks a mode of transport that was never set; it equals the initial value of motType.
	 */
	public static final int UNDEFINED_MOT = Integer.MAX_VALUE;
	
	/**
	 * Positions of the parts in a five-part efa line ID, in the order setFromEfaID reads them: 0
	 * net, 1 branch plus line id, 2 extension, 3 direction, 4 project.
	 */
	public static final int LINEID_SUBNET_INDEX = 0;
	public static final int LINEID_LINEID_INDEX = 1;
	public static final int LINEID_LINE_EXT_INDEX = 2;
	public static final int LINEID_DIRECTION_INDEX = 3;
	public static final int LINEID_PROJECT_INDEX = 4;
	
	private String branch;
	private String description;
	private String destination;
	private String direction;
	private String extension;
	private String id;
	private String lineVersion;
	/**
	 * Starts at the same value as UNDEFINED_MOT; subMot starts at -1.
	 */
	private int motType = Integer.MAX_VALUE;
	private int subMot = -1;
	private String name;
	private String net;
	private String number;
	private String project;
	/**
	 * Ordered list: getMainLineStopSequence treats index 0 as the main sequence, and
	 * getBoundingBox scans every entry.
	 */
	private ArrayList<LineStopSequence> lineStopSequences = new ArrayList<LineStopSequence>();
	private String tag = "";
	private String validity = "";
	/**
	 * -1 is the starting value of both validFrom and validTo.
	 */
	private long validFrom = -1;
	private long validTo = -1;
	private PushProperty pushProperty;
	
	public Line() {}

	/**
	 * Copies every field; the stop sequences are replaced by the copy() results from
	 * getLineStopSequencesCopy, while the push property object is shared by reference.
	 */
	private Line(Line line) {
		this.setBranch(line.getBranch());
		this.setDescription(line.getDescription());
		this.setDirection(line.getDirection());
		this.setExtension(line.getExtension());
		this.setId(line.getId());
		this.setLineVersion(line.getLineVersion());
		this.setMotType(line.getMotType());
		this.setSubMot(line.getSubMot());
		this.setName(line.getName());
		this.setNumber(line.getNumber());
		this.setNet(line.getNet());
		this.setProject(line.getProject());
		this.setDestination(line.getDestination());
		this.setLineStopSequence(line.getLineStopSequencesCopy());
		this.setTag(line.getTag());
		this.setValidity(line.getValidity());
		this.setValidFrom(line.getValidFrom());
		this.setValidTo(line.getValidTo());
		this.setPushProperty(line.getPushProperty());
	}

	@Override
	public boolean equals(Object obj) {
		// Sends Line arguments to the field-by-field overload; anything else falls back to Object
		// identity, which is false for a non-Line.
		if (obj instanceof Line) {
			return equals((Line) obj);
		}
		return super.equals(obj);
	}

	/**
	 * Two lines match when id, branch, name, number and direction are each both null or equal
	 * strings; hashCode uses the same five fields, so equal lines hash alike. Each field needs two
	 * checks: the first rejects two different non-null values, the second rejects a null against a
	 * non-null.
	 */
	public boolean equals(Line line) {
		if (line == null) return false;
		if ((this.id != null) && (line.id != null) && !this.id.equals(line.id)) return false;
		if ((this.id == null) && (line.id != null) || (this.id != null) && (line.id == null)) return false;
		if ((this.branch != null) && (line.branch != null) && !this.branch.equals(line.branch)) return false;
		if ((this.branch == null) && (line.branch != null) || (this.branch != null) && (line.branch == null)) return false;
		if ((this.name != null) && (line.name != null) && !this.name.equals(line.name)) return false;
		if ((this.name == null) && (line.name != null) || (this.name != null) && (line.name == null)) return false;
		if ((this.number != null) && (line.number != null) && !this.number.equals(line.number)) return false;
		if ((this.number == null) && (line.number != null) || (this.number != null) && (line.number == null)) return false;
		if ((this.direction != null) && (line.direction != null) && !this.direction.equals(line.direction)) return false;
		if ((this.direction == null) && (line.direction != null) || (this.direction != null) && (line.direction == null)) return false;
		return true;
	}
	
	/**
	 * Uses the same both-null-or-equal rule on id, branch, net, project and direction; name and
	 * number are ignored, so lines differing only in those count as equal.
	 */
	public boolean equalsWithoutName(Line line) {
		if (line == null) return false;
		if ((this.id != null) && (line.id != null) && !this.id.equals(line.id)) return false;
		if ((this.id == null) && (line.id != null) || (this.id != null) && (line.id == null)) return false;
		if ((this.branch != null) && (line.branch != null) && !this.branch.equals(line.branch)) return false;
		if ((this.branch == null) && (line.branch != null) || (this.branch != null) && (line.branch == null)) return false;
		if ((this.net != null) && (line.net != null) && !this.net.equals(line.net)) return false;
		if ((this.net == null) && (line.net != null) || (this.net != null) && (line.net == null)) return false;
		if ((this.project != null) && (line.project != null) && !this.project.equals(line.project)) return false;
		if ((this.project == null) && (line.project != null) || (this.project != null) && (line.project == null)) return false;
		if ((this.direction != null) && (line.direction != null) && !this.direction.equals(line.direction)) return false;
		if ((this.direction == null) && (line.direction != null) || (this.direction != null) && (line.direction == null)) return false;
		return true;
	}
	
	/**
	 * Like equalsWithoutName but also ignores project, leaving id, branch, net and direction.
	 */
	public boolean equalsWithoutNameAndProject(Line line) {
		if (line == null) return false;
		if ((this.id != null) && (line.id != null) && !this.id.equals(line.id)) return false;
		if ((this.id == null) && (line.id != null) || (this.id != null) && (line.id == null)) return false;
		if ((this.branch != null) && (line.branch != null) && !this.branch.equals(line.branch)) return false;
		if ((this.branch == null) && (line.branch != null) || (this.branch != null) && (line.branch == null)) return false;
		if ((this.net != null) && (line.net != null) && !this.net.equals(line.net)) return false;
		if ((this.net == null) && (line.net != null) || (this.net != null) && (line.net == null)) return false;
		if ((this.direction != null) && (line.direction != null) && !this.direction.equals(line.direction)) return false;
		if ((this.direction == null) && (line.direction != null) || (this.direction != null) && (line.direction == null)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 31-multiplier hash over the fields equals(Line) compares, with 0 for a null field.
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		result = prime * result + ((this.branch == null) ? 0 : this.branch.hashCode());
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.number == null) ? 0 : this.number.hashCode());
		result = prime * result + ((this.direction == null) ? 0 : this.direction.hashCode());
		return result;
	}

	/**
	 * Replaces any existing push property with a fresh one.
	 */
	public void initPushProperty() {
		pushProperty = new PushProperty();
	}
	
	public Rect getBoundingBox() {
		SystemClock.elapsedRealtime();
		// The start values are the widest possible, so the first point sets every edge; top takes
		// the largest y and bottom the smallest. With no points the bounds keep these values, and
		// the int casts turn them into Integer.MAX_VALUE for left and bottom and Integer.MIN_VALUE
		// for top and right.
		double left = Double.MAX_VALUE, top = -Double.MAX_VALUE, right = -Double.MAX_VALUE, bottom = Double.MAX_VALUE;
		for (LineStopSequence stopSequence : lineStopSequences) {
			for (Route route : stopSequence.getRoutes()) {
				for (RoutePoint point : route.getPoints()) {
					left = Math.min(left, point.x);
					right = Math.max(right, point.x);
					bottom = Math.min(bottom, point.y);
					top = Math.max(top, point.y);
				}
			}
		}
		// The casts truncate toward zero; for example x values 3.7 and 9.2 give left 3 and right
		// 9.
		return new Rect((int) left, (int) top, (int) right, (int) bottom);
	}

	public String getBranch() {
		return branch;
	}
	
	public String getDescription() {
		return description;
	}

	public String getDestination() {
		return destination;
	}
	
	public String getDirection() {
		return direction;
	}

	/**
	 * Returns an efa ID combining all IDs of this line in the format "&lt;net&gt;:&lt;branch&gt;&lt;line&gt;:&lt;lineExt&gt;:&lt;dir&gt;:&lt;proj&gt;".
	 * 
	 * @return an "&lt;net&gt;:&lt;branch&gt;&lt;line&gt;:&lt;lineExt&gt;:&lt;dir&gt;:&lt;proj&gt;" separated String.
	 */
	public String getEfaLineID() {
		// Fills the fixed five-part template, then strips any tag whose value was null, leaving
		// that part empty. Example: net n1, branch 10, id 123, extension null, direction R,
		// project p gives n1:10123::R:p.
		String result = "<net>:<branch><line>:<lineExt>:<dir>:<proj>";
		if (getNet() != null) result = result.replaceAll("<net>", getNet());
		if (getBranch() != null) result = result.replaceAll("<branch>", getBranch());
		if (getId() != null) result = result.replaceAll("<line>", getId());
		if (getExtension() != null) result = result.replaceAll("<lineExt>", getExtension());
		if (getDirection() != null) result = result.replaceAll("<dir>", getDirection());
		if (getProject() != null) result = result.replaceAll("<proj>", getProject());
		result = result.replaceAll("<net>", "");
		result = result.replaceAll("<branch>", "");
		result = result.replaceAll("<line>", "");
		result = result.replaceAll("<lineExt>", "");
		result = result.replaceAll("<dir>", "");
		result = result.replaceAll("<proj>", "");
		return result;
	}
	
	/**
	 * Returns an efa ID combining all IDs of this line. Supported formats are "&lt;net&gt;:&lt;branch&gt;&lt;line&gt;:&lt;lineExt&gt;:&lt;dir&gt;:&lt;proj&gt;", "&lt;net&gt;:&lt;branch&gt;:&lt;line&gt;:&lt;lineExt&gt;,&lt;dir&gt;,&lt;proj&gt;" and any other format containing these tags.
	 * 
	 * @param template The template to use while combining all IDs to an efa ID.
	 * @return the template with all tags replaced by the IDs of this line; tags without a value are removed.
	 */
	public String getEfaLineID(String template) {
		// Each tag is replaced wherever it occurs, so a tag used twice gets its value twice;
		// leftover tags of the six known names are removed and other template text is kept.
		String result = template;
		if (getNet() != null) result = result.replaceAll("<net>", getNet());
		if (getBranch() != null) result = result.replaceAll("<branch>", getBranch());
		if (getId() != null) result = result.replaceAll("<line>", getId());
		if (getExtension() != null) result = result.replaceAll("<lineExt>", getExtension());
		if (getDirection() != null) result = result.replaceAll("<dir>", getDirection());
		if (getProject() != null) result = result.replaceAll("<proj>", getProject());
		result = result.replaceAll("<net>", "");
		result = result.replaceAll("<branch>", "");
		result = result.replaceAll("<line>", "");
		result = result.replaceAll("<lineExt>", "");
		result = result.replaceAll("<dir>", "");
		result = result.replaceAll("<proj>", "");
		return result;
	}
	
	public String getExtension() {
		return extension;
	}

	public String getPushIdentifier() {
		// A non-empty push key wins. Otherwise net, branch and id must all be non-empty and give
		// net:branchid, for example n1:10123. If neither holds, the result is the empty string.
		if (pushProperty != null && pushProperty.getKey() != null && !pushProperty.getKey().isEmpty()) {
			return pushProperty.getKey();
		} else if (getNet() != null && getBranch() != null && getId() != null && !getNet().isEmpty() && !getBranch().isEmpty() && !getId().isEmpty()) {
			return getNet() + ":" + getBranch() + getId();
		}
		return "";
	}
	
	public String getId() {
		return id;
	}
	
	public ArrayList<LineStopSequence> getLineStopSequences() {
		return lineStopSequences;
	}

	public LineStopSequence getMainLineStopSequence() {
		// Returns null rather than throwing when there are no sequences.
		if (lineStopSequences.size() == 0) return null;
		return lineStopSequences.get(0);
	}
	
	/**
	 * Builds a new list holding each sequence's copy() in the same order; only the copy
	 * constructor calls this.
	 */
	private ArrayList<LineStopSequence> getLineStopSequencesCopy() {
		ArrayList<LineStopSequence> list = new ArrayList<LineStopSequence>();
		for (LineStopSequence sequence : lineStopSequences) {
			list.add(sequence.copy());
		}
		return list;
	}

	public PushProperty getPushProperty() {
		return pushProperty;
	}

	public String getLineVersion() {
		return lineVersion;
	}
	
	public int getMotType() {
		return motType;
	}
  
	public int getSubMot() {
		return subMot;
	}

	public String getName() {
		return name;
	}
	
	public String getNet() {
		return net;
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getProject() {
		return project;
	}
	
	public String getTag() {
		return tag;
	}
	
	public String getValidity() {
		return validity;
	}

	public long getValidFrom() {
		return validFrom;
	}
	
	public long getValidTo() {
		return validTo;
	}
	
	public void setBranch(String branch) {
		this.branch = branch;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	public void setDirection(String direction) {
		this.direction = direction;
	}
	
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public void setFromEfaID(String efaID) {
		// The -1 limit keeps trailing empty parts, so n1:10123::R: still splits into five parts
		// with an empty project. Any count other than five or six leaves the line unchanged.
		String[] parts = efaID.split(":",-1);
		if (parts.length == 5) {
			// <net>:<branch><line>:<lineExt>:<dir>:<proj>
			String lineID = parts[1];
			// The five-part form has no separator between branch and line id, so the first two
			// characters become the branch: 10123 gives branch 10 and id 123. A part of two
			// characters or fewer leaves branch and id as they were, but the other four fields are
			// still set.
			if (lineID.length() > 2) {
				setBranch(lineID.substring(0,2));
				setId(lineID.substring(2, lineID.length()));
			}
			setDirection(parts[3]);
			setExtension(parts[2]);
			setNet(parts[0]);
			setProject(parts[4]);
		} else if (parts.length == 6) {
			// <net>:<branch>:<line>:<lineExt>:<dir>:<proj>
			setBranch(parts[1]);
			// The six-part form carries branch and line id as separate parts, so no splitting is
			// needed; empty parts are stored as empty strings, not null.
			setId(parts[2]);
			setDirection(parts[4]);
			setExtension(parts[3]);
			setNet(parts[0]);
			setProject(parts[5]);
		}
	}

	public void setId(String id) {
		this.id = id;
	}
 
	public void setPushProperty(PushProperty pushProperty) {
		this.pushProperty = pushProperty;
	}
	
	public void setLineStopSequence(LineStopSequence lineStopSequence) {
		// Replaces all sequences with this single one, which becomes the main sequence.
		lineStopSequences.clear();
		lineStopSequences.add(lineStopSequence);
	}

	public void setLineStopSequence(ArrayList<LineStopSequence> lineStopSequenceList) {
		// Copies the references into this line's own list, so later changes to the argument list
		// don't affect it, though the sequence objects themselves are shared.
		lineStopSequences.clear();
		lineStopSequences.addAll(lineStopSequenceList);
	}

	public void setLineVersion(String lineVersion) {
		this.lineVersion = lineVersion;
	}

	public void setMotType(int motType) {
		this.motType = motType;
	}
	
	public void setSubMot(int subMot) {
		this.subMot = subMot;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setNet(String net) {
		this.net = net;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setProject(String project) {
		this.project = project;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public void setValidFrom(long validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidTo(long validTo) {
		this.validTo = validTo;
	}

	@Override
	public String toString() {
		// Null fields print as the text null.
		return name + " " + number + " --> " + direction + " (" + id + ")";
	}

	public Line copy() {
		// Goes through the private constructor; the push property stays shared with this line.
		return new Line(this);
	}
}
