/*
 * Builds a polygon body from coordinate arrays. The constructor reverses clockwise vertex lists,
 * centres the vertices on the area centroid, and derives area, an inertia factor and unit edge
 * normals before setting mass, bounds and transform. updateTransform rotates the local vertices by
 * the angle and adds the position to fill worldVertices and normals, which updateBounds boxes and
 * the collision code reads. setMass turns area and density into mass and inertia, and clone
 * rebuilds a polygon from the local vertices, then copies the body state.
 */
import java.awt.Color;

class PolygonShape extends Body {
    int vertexCount;
    Vector2D[] localVertices;
    Vector2D[] worldVertices;
    Vector2D[] normals;
    private float momentOfInertia;
    private Vector2D centroid;
    private float area;

    /**
     * ys must be at least as long as xs, since vertexCount comes from xs alone.
     */
    PolygonShape(float[] xs, float[] ys, boolean isStatic) {
        // make sure they are CC
        this.vertexCount = xs.length;
        this.localVertices = new Vector2D[this.vertexCount];
        for (int i = 0; i < this.vertexCount; i++) {
            this.localVertices[i] = new Vector2D(xs[i], ys[i]);
        }
        // For counterclockwise vertices the cross product of (prev − v) and (next − v) is
        // negative, and a positive one at any vertex reverses the whole list. Example: the
        // clockwise square (0,0),(0,1),(1,1),(1,0) gives (1,0)×(0,1) = 1 at vertex 0, so it is
        // reversed.
        for (int k = 0; k < this.vertexCount; k++) {
            if (this.localVertices[(k + this.vertexCount - 1) % this.vertexCount].sub(this.localVertices[k]).
                    cross(this.localVertices[(k + 1) % this.vertexCount].sub(this.localVertices[k])) > 0f) {
                float[] txs = new float[this.vertexCount];
                float[] tys = new float[this.vertexCount];
                for (int v = 0; v < this.vertexCount; v++) {
                    txs[v] = xs[this.vertexCount - v - 1];
                    tys[v] = ys[this.vertexCount - v - 1];
                }
                xs = txs;
                ys = tys;
                break;
            }
        }

        xs = xs.clone();
        ys = ys.clone();
        this.vertexCount = xs.length;
        this.localVertices = new Vector2D[this.vertexCount];
        Vector2D centerOfMass = new Vector2D();
        // The vertices are first shifted by their plain average, so the area and centroid sums
        // work near the origin; the average is added back later to place position.
        for (int i = 0; i < this.vertexCount; i++) {
            this.localVertices[i] = new Vector2D(xs[i], ys[i]);
            centerOfMass.addLocal(this.localVertices[i]);
        }
        centerOfMass.scaleLocal(1f / this.vertexCount);
        // move the vertices
        for (int i = 0; i < this.vertexCount; i++) {
            this.localVertices[i].subLocal(centerOfMass);
        }
        this.worldVertices = new Vector2D[this.vertexCount];
        this.area = 0.0f;
        // Shoelace area, positive for counterclockwise vertices: a 2×2 square gives 4.
        for (int i = 0; i < this.localVertices.length; i++) {
            this.area += this.localVertices[i].cross(this.localVertices[(i + 1) % this.vertexCount]) / 2.0f;
        }

        float centerX = 0.0f;
        float centerY = 0.0f;
        // Each edge adds its half cross product times its summed endpoint coordinates, and the
        // total over 3·area is the area centroid. position holds it relative to the average until
        // the average is added back.
        for (int i = 0; i < this.localVertices.length; i++) {
            Vector2D p1 = this.localVertices[i];
            Vector2D p2 = this.localVertices[(i + 1) % this.vertexCount];
            float D = p1.cross(p2) / 2.0f;
            centerX += D * (p1.x + p2.x);
            centerY += D * (p1.y + p2.y);
        }
        centerX = centerX / (this.area * 3f);
        centerY = centerY / (this.area * 3f);
        this.position.set(centerX, centerY);

        // change vertices into offsets from calculated center
        for (int i = 0; i < this.vertexCount; i++) {
            this.localVertices[i].subLocal(this.position);
        }

        // add back center of mass offset before we do the math
        this.position.addLocal(centerOfMass);
        float intX = 0.0f;
        float intY = 0.0f;
        for (int i = 0; i < this.localVertices.length; i++) {
            Vector2D p1 = this.localVertices[i];
            Vector2D p2 = this.localVertices[(i + 1) % this.vertexCount];

            float D = p1.cross(p2) / 2.0f;
            // Per-unit-mass second moment, finished below the loop. For a 2×2 square centred on
            // the origin, it gives 16 / (6·4) ≈ 0.67.
            float triangleInertiaSum = D * (p1.dot(p1) + p1.dot(p2) + p2.dot(p2));
            this.momentOfInertia += triangleInertiaSum;
            // These sums repeat the centroid step on the recentred vertices, so centroid is zero
            // up to rounding; setMass uses it as a parallel-axis offset.
            float triangleCenterX = D * (p1.x + p2.x);
            intX += triangleCenterX;
            float triangleCenterY = D * (p1.y + p2.y);
            intY += triangleCenterY;

        }
        centerX = intX / (this.area * 3f);
        centerY = intY / (this.area * 3f);
        this.centroid = new Vector2D(centerX, centerY);
        // Dividing by 6·area leaves inertia per unit mass, and setMass multiplies it by mass.
        this.momentOfInertia /= 6 * this.area;

        // build points
        for (int i = 0; i < this.vertexCount; i++) {
            this.worldVertices[i] = this.localVertices[i].clone();
        }

        // calculate normals
        float px, py;
        this.normals = new Vector2D[this.vertexCount];
        for (int i = 0; i < this.vertexCount; i++) {
            px = this.worldVertices[i].x;
            py = this.worldVertices[i].y;
            float npx = this.worldVertices[(i + 1) % this.localVertices.length].x;
            float npy = this.worldVertices[(i + 1) % this.localVertices.length].y;
            // create normal
            this.normals[i] = new Vector2D(npy - py, -npx + px);
            this.normals[i].normalize();
        }
        // isStatic must be set before setMass, which zeroes every mass term for a static body.
        this.isStatic = isStatic;
        this.bodyType = BodyType.BODY_POLYGON;
        // density comes from Body; if it is not positive, setMass returns without setting any
        // mass.
        this.setMass(this.density);
        this.updateBounds();
        this.updateTransform();
    }

    @Override
    final void updateBounds() {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        Vector2D v;
        float vx, vy;
        for (int i = 0; i < this.vertexCount; i++) {
            v = this.worldVertices[i];
            vx = v.x;
            vy = v.y;
            minX = minX > vx ? vx : minX;
            minY = minY > vy ? vy : minY;
            maxX = maxX < vx ? vx : maxX;
            maxY = maxY < vy ? vy : maxY;
        }
        this.bounds.set(minX, minY, maxX, maxY);
    }

    @Override
    final void updateTransform() {
        float px, py;
        float npx, npy;
        // When the angle is unchanged, the rotation already held in this body's transform is
        // reused and the normals are left as they are. An angle of exactly -1 always takes the
        // full path.
        if (this.lastAngle != -1 && this.lastAngle == this.angle) {
            for (int i = 0; i < this.vertexCount; i++) {
                this.worldVertices[i] = this.transform.multiply(this.localVertices[i]);
            }
            for (int i = 0; i < this.vertexCount; i++) {
                this.worldVertices[i].addLocal(this.position);
            }
            return;
        }
        this.transform.setRotation(this.angle);
        this.lastAngle = this.angle;
        for (int i = 0; i < this.vertexCount; i++) {
            this.worldVertices[i] = this.transform.multiply(this.localVertices[i]);
        }
        for (int i = 0; i < this.vertexCount; i++) {
            this.worldVertices[i].addLocal(this.position);
        }

        // The normals come from the rotated world vertices, so they turn with the body.
        for (int i = 0; i < this.vertexCount; i++) {
            px = this.worldVertices[i].x;
            py = this.worldVertices[i].y;
            npx = this.worldVertices[(i + 1) % this.localVertices.length].x;
            npy = this.worldVertices[(i + 1) % this.localVertices.length].y;
            // create normal
            this.normals[i].set(npy - py, -npx + px);
            this.normals[i].normalize();
        }

    }

    @Override
    final void setMass(final float density) {
        // A non-positive density is ignored, and the previous mass values stay.
        if(density <= 0) {
            return;
        }
        this.density = density;
        if (this.isStatic) {
            this.invMass = 0.0f;
            this.inertia = 0.0f;
            this.invInertia = 0.0f;
            this.mass = 0.0f;
            return;
        }
        this.mass = this.area * this.density;
        this.inertia = this.momentOfInertia * this.mass;
        // Parallel-axis step: inertia about the origin minus mass times the squared centroid
        // offset. A body of mass 1 with centroid (0.1, 0) loses 0.01.
        this.inertia -= this.mass * (this.centroid.x * this.centroid.x + this.centroid.y * this.centroid.y);
        this.invMass = 1f / this.mass;
        this.invInertia = 1f / this.inertia;
    }

    @Override
    public final Body clone() {
        // The local vertices are already centred, so the new polygon's position comes out near
        // zero and is overwritten just after.
        float[] xs = new float[vertexCount], ys = new float[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            xs[i] = localVertices[i].x;
            ys[i] = localVertices[i].y;
        }
        PolygonShape clone = new PolygonShape(xs, ys, this.isStatic);
        clone.position = this.position.clone();
        clone.setMass(this.density);
        clone.setAngle(angle);
        clone.angularVelocity = this.angularVelocity;
        clone.velocity = this.velocity.clone();
        clone.isFixed = this.isFixed;
        clone.restitution = this.restitution;
        clone.friction = this.friction;
        clone.collidable = this.collidable;
        // Only red, green and blue are copied, so the clone's colour is opaque.
        clone.color = new Color(this.color.getRed(), this.color.getGreen(), this.color.getBlue());
        // Children are added as the same objects, not copies.
        for (int i = 0; i < this.children.size(); i++) {
            clone.addChild(this.children.get(i));
        }
        return clone;
    }
}
