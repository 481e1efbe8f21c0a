/*
 * Mutable holder for a tour: identifiers, title, author, texts, source details, image ids, a list
 * of TourImage, a GPXTrack and integer ratings and measures. The constructor starts every string
 * except author as an empty string, every int at -1, and the list and track as new empty objects.
 * The remaining methods are unchecked getters and setters.
 */
package com.ixvatro.efa.basic.outdooractive;

import com.ixvatro.common.gpx.basic.GPXTrack;

import java.util.ArrayList;

public class Tour {

	/**
	 * The constructor never sets author, so it stays null, unlike the other string fields.
	 */
	private String id, _id, title, primaryImageId, author;
	private ArrayList<TourImage> images;
	private GPXTrack gpxTrack;
	/**
	 * All start at -1, which is the value before any setter runs, so a real 0 can be told apart
	 * from a field never set.
	 */
	private int duration, length, difficulty, technique, qualityOfExperience,
			landscape, condition, maxAltitude, ascent, descent, minAltitude;
	private String categoryName, elevationProfileImageId, additionalText, shortText, sourceName, sourceUrl, sourceLogoImageId;
	
	public Tour() {

		this.id = "";
		this._id = "";
		this.title = "";
		this.primaryImageId = "";
		// Created empty up front, so callers can add to getImages() without a null check until
		// setImages replaces the list.
		this.images = new ArrayList<TourImage>();
		this.gpxTrack = new GPXTrack();
		this.duration = -1;
		this.length = -1;
		this.difficulty = -1;
		this.technique = -1;
		this.qualityOfExperience = -1;
		this.landscape = -1;
		this.condition = -1;
		this.maxAltitude = -1;
		this.ascent = -1;
		this.descent = -1;
		this.minAltitude = -1;
		this.categoryName = "";
		this.elevationProfileImageId = "";
		this.additionalText = "";
		this.shortText = "";
		this.sourceName = "";
		this.sourceUrl = "";
		this.sourceLogoImageId = "";
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String get_id() {
		return _id;
	}
	
	public void set_id(String _id) {
		this._id = _id;
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPrimaryImageId() {
		return primaryImageId;
	}

	public void setPrimaryImageId(String primaryImageId) {
		this.primaryImageId = primaryImageId;
	}

	/**
	 * Returns the stored list itself, so adding or removing images through it changes this tour.
	 */
	public ArrayList<TourImage> getImages() {
		return images;
	}

	/**
	 * Returns the stored track, not a copy, so changes to it affect this tour.
	 */
	public GPXTrack getGpxTrack() {
		return gpxTrack;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
	public String getAdditionalText() {
		return additionalText;
	}

	public void setAdditionalText(String additionalText) {
		this.additionalText = additionalText;
	}

	public String getShortText() {
		return shortText;
	}

	public void setShortText(String shortText) {
		this.shortText = shortText;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public int getTechnique() {
		return technique;
	}

	public void setTechnique(int technique) {
		this.technique = technique;
	}

	public int getQualityOfExperience() {
		return qualityOfExperience;
	}

	public void setQualityOfExperience(int qualityOfExperience) {
		this.qualityOfExperience = qualityOfExperience;
	}

	public int getLandscape() {
		return landscape;
	}

	public void setLandscape(int landscape) {
		this.landscape = landscape;
	}

	public int getCondition() {
		return condition;
	}

	public void setCondition(int condition) {
		this.condition = condition;
	}

	public int getMaxAltitude() {
		return maxAltitude;
	}

	public void setMaxAltitude(int maxAltitude) {
		this.maxAltitude = maxAltitude;
	}

	public int getAscent() {
		return ascent;
	}

	public void setAscent(int ascent) {
		this.ascent = ascent;
	}

	public int getDescent() {
		return descent;
	}

	public void setDescent(int descent) {
		this.descent = descent;
	}

	public int getMinAltitude() {
		return minAltitude;
	}

	public void setMinAltitude(int minAltitude) {
		this.minAltitude = minAltitude;
	}

	public String getElevationProfileImageId() {
		return elevationProfileImageId;
	}

	public void setElevationProfileImageId(String elevationProfileImageId) {
		this.elevationProfileImageId = elevationProfileImageId;
	}
	/**
	 * Replaces the list reference with no copy or null check, so passing null makes getImages
	 * return null.
	 */
	public void setImages(ArrayList<TourImage> images) {
		this.images = images;
	}

	/**
	 * Stores the given track as is, and null is accepted.
	 */
	public void setGpxTrack(GPXTrack gpxTrack) {
		this.gpxTrack = gpxTrack;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
	public String getSourceLogoImageId() {
		return sourceLogoImageId;
	}

	public void setSourceLogoImageId(String sourceLogoImageId) {
		this.sourceLogoImageId = sourceLogoImageId;
	}

	/**
	 * Returns null until setAuthor is called, because the constructor leaves author unset.
	 */
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
}
