package com.ixvatro.efa.ticketing;

public interface AuthenticatorCallback {
}
