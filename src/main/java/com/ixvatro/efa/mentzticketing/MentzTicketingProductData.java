package com.ixvatro.efa.mentzticketing;

public class MentzTicketingProductData {
}
