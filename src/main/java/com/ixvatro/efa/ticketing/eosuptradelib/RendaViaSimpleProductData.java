package com.ixvatro.efa.ticketing.eosuptradelib;

public class RendaViaSimpleProductData {
}
