package com.ixvatro.efa.mentzticketing;

public class MentzTicketExtension {
}
