/**
 * Holds one clipping candidate: a point and the contact feature id it carries.
 */
final class ClipPoint {
	Vector2D point;
	ContactId feature;
	
	ClipPoint() {
		point = new Vector2D();
		feature = new ContactId();
	}
}
