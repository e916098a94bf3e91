package me.melrero.sdk;

/**
 * Outcome given to ad listeners when a play attempt ends.
 */
public enum FAANAttemptStatus {
    OK,      //Started & Finished
    NO_FILL, //Not Ready
    CANCELED, //Cancelled or Terminated
    ERROR //Failed with an exception
}
