/**
 * Kinds of body; PolygonShape marks itself BODY_POLYGON, and BODY_NULL names none.
 */
enum BodyType {
    BODY_CIRCLE,
    BODY_POLYGON,
    BODY_NULL
}
