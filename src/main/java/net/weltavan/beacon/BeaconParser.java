package net.weltavan.beacon;

/**
 * Parser type taken by the protected C2MeCommander(Context, BeaconParser) constructor, which does
 * not use it.
 */
public class BeaconParser {
}
