/**
 * What TrackMap.locatePosition finds: the track position of the nearest road place and the
 * lateral offset from the road centre there.
 */
final class HitResult {
    /**
     * Segment times 256 plus 0 to 255 along it.
     */
    int position;
    /**
     * In lateral units, two world units each.
     */
    int offset;
}
