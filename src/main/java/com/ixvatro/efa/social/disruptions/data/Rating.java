package com.ixvatro.efa.social.disruptions.data;

public class Rating {
}
