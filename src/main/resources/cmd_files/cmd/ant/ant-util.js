/*
 * Helpers for the scripts the program runs in its Rhino host (loaded ahead of them). The scripts the
 * program ships need none of their own, so nothing is defined here.
 */
