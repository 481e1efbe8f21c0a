package com.ixvatro.efa.mentzticketing.views.customoptions;

public class MentzTicketingEditTextCustomOptionView {
}
