/*
 * Plain serializable data holder for one combi-ticket partner: four strings and an integer rank,
 * each with an unchecked getter and setter, so it can travel whole in a Bundle or Intent extra.
 */
package com.ixvatro.stuttgartjourneyplanner.http;

import java.io.Serializable;

/**
 * A partner of the combi ticket, as delivered by KombiTicketPartnerRequest.
 */
public class KombiTicketPartner implements Serializable {
	private String id;
	private String title;
	private String image;
	private String description;
	/**
	 * 0 when never set.
	 */
	private int rank;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
}
