/**
 * One contact between two bodies. collideCirclePolygon fills normal, point and depth, and
 * depth is never positive there.
 */
final class Manifold {
    float normalImpulse ;
    float tangentImpulse ;
    float positionImpulse ;
    float normalMass ;
    float tangentMass ;
    float depth ;
    float velocityBias ;

    Vector2D offsetA = new Vector2D() ;
    Vector2D offsetB = new Vector2D() ;

    Vector2D localAnchorA = new Vector2D() ;
    Vector2D localAnchorB = new Vector2D() ;
    Vector2D point = new Vector2D() ;

    Vector2D normal = new Vector2D() ;
    Vector2D tangent = new Vector2D() ;
    Vector2D relativeVelocity = new Vector2D() ;

    ContactId id = new ContactId() ;

    Manifold() {
    }
}
