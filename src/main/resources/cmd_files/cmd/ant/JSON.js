/*
 * JSON for the scripts the program runs in its Rhino host (loaded ahead of them). The host's engine
 * (Rhino 1.7R4) has JSON.parse and JSON.stringify built in, so nothing needs defining here.
 */
