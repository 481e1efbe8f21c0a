package com.ixvatro.efa.mentzticketing.views;

public class MentzTicketingCreditProductInfoView {
}
