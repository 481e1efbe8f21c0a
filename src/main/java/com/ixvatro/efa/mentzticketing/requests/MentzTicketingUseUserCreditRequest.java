package com.ixvatro.efa.mentzticketing.requests;

public class MentzTicketingUseUserCreditRequest {
}
