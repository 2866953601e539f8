/**
 * Pulls one point of bodyA toward the fixed world point worldAnchorB. worldAnchorA holds the
 * anchor's world position, and accumulatedImpulse holds the accumulated pull.
 */
final class MouseJoint extends Joint {
    private Vector2D direction ;
    private Mat22 massMatrix;
    private Vector2D accumulatedImpulse;
    private float distance ;
    /**
     * The grab point (x, y) becomes anchorA relative to the body's position and is rotated into
     * body-local axes by the transposed rotation, so transform·anchorA + position rebuilds it
     * later; worldAnchorB stays at (x, y).
     */
    MouseJoint(Body first, float x, float y) {
        super() ;
        this.bodyA = first ;
        this.anchorA = new Vector2D(
                x - this.bodyA.position.x, y - this.bodyA.position.y) ;
        this.bodyA.transform.transposed().multiplyInPlace(this.anchorA) ;
        this.worldAnchorA = this.bodyA.transform.multiply(this.anchorA).add(this.bodyA.position) ;
        this.worldAnchorB = new Vector2D(x, y) ;
        this.direction = this.worldAnchorA.sub(this.worldAnchorB) ;
        this.direction.normalize() ;
        this.accumulatedImpulse = new Vector2D() ;
        this.jointType = JointType.JOINT_DRAG ;
    }

    @Override
    final void warmStart() {
        Vector2D r = this.bodyA.transform.multiply(this.anchorA);

        this.worldAnchorA.set(r.x + this.bodyA.position.x, r.y + this.bodyA.position.y);

        // direction is the unit vector from the anchor to the target, and distance is how far
        // apart they are.
        this.direction = this.worldAnchorB.sub(this.worldAnchorA) ;
        this.distance = this.direction.length() ;
        this.direction.normalize();

        // Effective mass at the anchor: invMass on the diagonal plus invInertia times the cross
        // terms of r, inverted so solve can turn a velocity error into an impulse. solve relies on
        // warmStart having set massMatrix, direction and distance.
        Mat22 k1 = new Mat22(this.bodyA.invMass, 0, 0, this.bodyA.invMass);
        Mat22 k2 = new Mat22(this.bodyA.invInertia * r.y * r.y, -this.bodyA.invInertia * r.x * r.y,
                             -this.bodyA.invInertia * r.x * r.y, this.bodyA.invInertia * r.x * r.x);
        this.massMatrix = k1 ;
        this.massMatrix.add(k2);
        this.massMatrix.invert();

        // Removes 5% of the spin on every warm start, damping rotation while the body is dragged.
        this.bodyA.angularVelocity *= 0.95f ;
        // apply cached accumulated impulses
        this.bodyA.applyImpulse(this.accumulatedImpulse, this.worldAnchorA);
    }

    @Override
    final void solve(float dt) {
        final Vector2D r ;
        final Vector2D cDot;
        final Vector2D force;
        final float kBeta = 8f ;
        final Vector2D oldForce ;
        Vector2D tmp;
        final float maxForce;
        r = this.bodyA.transform.multiply(this.anchorA);
        // Velocity of the anchor point: linear velocity plus angular velocity crossed with r.
        cDot = this.bodyA.velocity.add(new Vector2D(-this.bodyA.angularVelocity * r.y,
                this.bodyA.angularVelocity * r.x));
        // The target velocity points at the target at 8 units per unit of gap, and the impulse is
        // K⁻¹ times the target minus the current velocity.
        tmp = this.direction.scale(kBeta * this.distance);
        force = this.massMatrix.multiply(tmp.sub(cDot));
        // The summed impulse is capped at 300·mass·dt, and only its change is applied: mass 2 and
        // dt 1/60 give a cap of 10.
        maxForce = 300f * this.bodyA.mass * dt ;
        oldForce = this.accumulatedImpulse.add(force) ;

        if(oldForce.length() > maxForce) {
            oldForce.normalize();
            oldForce.scaleLocal(maxForce);
        }

        tmp = oldForce.sub(this.accumulatedImpulse);
        this.bodyA.applyImpulse(tmp, this.worldAnchorA);
        this.accumulatedImpulse = oldForce;
    }

    /**
     * Only refreshes the world anchor; this joint makes no position correction.
     */
    @Override
    final void correctPosition() {
        Vector2D r = this.bodyA.transform.multiply(this.anchorA);
        this.worldAnchorA.set(r.x + this.bodyA.position.x, r.y + this.bodyA.position.y);
    }

    @Override
    final void prepare() {
        Vector2D r = this.bodyA.transform.multiply(this.anchorA);
        this.worldAnchorA.set(r.x + this.bodyA.position.x, r.y + this.bodyA.position.y);

        if (this.bodyA.isDead) {
            this.done = true;
            return;
        }
        if (this.bodyA.isStatic) {
            this.done = true;
        }
    }
}
