package com.ixvatro.efa.mentzticketing.data;

public class MentzTicketingUserDataAddress {
}
