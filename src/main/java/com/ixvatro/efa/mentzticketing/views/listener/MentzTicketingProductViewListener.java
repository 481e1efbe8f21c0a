package com.ixvatro.efa.mentzticketing.views.listener;

public interface MentzTicketingProductViewListener {
}
