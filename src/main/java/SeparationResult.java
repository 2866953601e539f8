/**
 * Result of findSeparation; edgeIndex -1 means a positive separating distance.
 */
final class SeparationResult {
    float separation = 0 ;
    int edgeIndex = -1 ;

    SeparationResult() {
    }
}
