/*
 * Holds a display name and a list of integer transport-mode codes, plus a public enabled flag that
 * starts true; it is Serializable, and its plain fields are what Gson writes and reads in the map
 * settings.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import java.io.Serializable;
import java.util.ArrayList;

/**

 * Named group of means of transport that can be selected as a whole.

 */

public class MainMot implements Serializable {



    String name = "";

    ArrayList<Integer> mots = new ArrayList<Integer> ();

    public boolean enabled = true;



    public MainMot() {



    }



    public MainMot(String name)

    {

        this.name = name;

    }



    public MainMot(String name, ArrayList<Integer> mots)

    {

        this.name = name;

        // The constructor and setMots copy the given list, while getMots returns the live list
        // that addMot also changes.
        this.mots = new ArrayList<Integer> (mots);

    }



    public String getName() {

        return name;

    }



    public void setName(String name) {

        this.name = name;

    }



    public ArrayList<Integer> getMots() {

        return mots;

    }



    public void setMots(ArrayList<Integer> mots) {

        this.mots = new ArrayList<Integer> (mots);

    }



    public void addMot(Integer mot)

    {

        mots.add(mot);

    }

}
