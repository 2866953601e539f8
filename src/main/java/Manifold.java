/**
 * One contact between two bodies. collideCirclePolygon fills normal, localPoint and depth, and
 * depth is never positive there.
 */
final class Manifold {
    float minSeparation ;
    float maxSeparation ;
    float cosAngle ;
    float sinAngle ;
    float massInvA ;
    float depth ;
    float massInvB ;

    Vector2D localNormalA = new Vector2D() ;
    Vector2D localNormalB = new Vector2D() ;

    Vector2D worldPointA = new Vector2D() ;
    Vector2D worldPointB = new Vector2D() ;
    Vector2D localPoint = new Vector2D() ;

    Vector2D normal = new Vector2D() ;
    Vector2D tangent = new Vector2D() ;
    Vector2D pointB = new Vector2D() ;

    ContactId id = new ContactId() ;

    Manifold() {
    }
}
