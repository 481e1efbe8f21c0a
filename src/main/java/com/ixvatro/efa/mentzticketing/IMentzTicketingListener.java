package com.ixvatro.efa.mentzticketing;

public interface IMentzTicketingListener {
}
