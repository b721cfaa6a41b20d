package com.caldedex.sholawatmerdu;

/**
 * What a MetadataLookup found: the track info, or null for a file without a tag.
 */
final class LookupResult {
  final TrackInfo info;

  LookupResult(TrackInfo info) {
    this.info = info;
  }
}
