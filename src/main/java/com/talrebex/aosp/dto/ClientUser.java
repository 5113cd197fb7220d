package com.talrebex.aosp.dto;

/**
 * The client's user, serialised with AospRequest.
 */
public class ClientUser {

}
