package com.ixvatro.efa.ticketing.dummy;

public class AsyncDummySettings {
}
