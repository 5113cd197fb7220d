package com.talrebex.aosp.dto;

/**
 * The client's enterprise, serialised with AospRequest.
 */
public class Enterprise {

}
