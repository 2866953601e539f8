/**
 * Mutable two-component float vector. add, sub, scale, negate and clone return a new vector and
 * leave this one as is, while set, setZero, normalize and the Local methods change it in place.
 * normalize sets vectors shorter than 0.00001 to zero rather than dividing by that length. cross
 * returns the scalar x·v.y − y·v.x, positive when v lies counterclockwise from this vector in
 * standard axes.
 */
final class Vector2D {
	float x, y;
	
	Vector2D() { setZero(); }
	Vector2D(float x, float y) { this.x = x; this.y = y; }
	private Vector2D(Vector2D vector) { set(vector); }
	
	final void setZero() { x = y = 0.0F; }
	final void set(float x, float y) { this.x = x; this.y = y; }
	final void set(Vector2D vector) { set(vector.x, vector.y); }

	final void normalize() {
		float length = length();
		if (length < 0.00001F) {
			setZero();
			return;
		}
		float inverse = 1.0F / length;
		x *= inverse;
		y *= inverse;
	}
	
	final float length() {
		return (float) Math.sqrt(x * x + y * y);
	}
	
	final float dot(Vector2D vector) {
		return x * vector.x + y * vector.y;
	}
	
	final float cross(Vector2D vector) {
		return x * vector.y - y * vector.x;
	}
	
	final Vector2D add(Vector2D vector) {
		return new Vector2D(x + vector.x, y + vector.y);
	}
	
	final Vector2D sub(Vector2D vector) {
		return new Vector2D(x - vector.x, y - vector.y);
	}
	
	final Vector2D scale(float scalar) {
		return new Vector2D(x * scalar, y * scalar);
	}

	final Vector2D negate() {
		return new Vector2D(-x, -y);
	}
	
	final void addLocal(Vector2D vector) {
		x += vector.x;
		y += vector.y;
	}

	final void subLocal(Vector2D vector) {
		x -= vector.x;
		y -= vector.y;
	}
	
	final void scaleLocal(float scalar) {
		x *= scalar;
		y *= scalar;
	}
		
	final void negateLocal() {
		x = -x;
		y = -y;
	}
		
	@Override
	public final Vector2D clone() {
		return new Vector2D(this);
	}
	
	@Override
	public final String toString() {
		return "PWVector[" + x + ", " + y + "]";
	}
}
