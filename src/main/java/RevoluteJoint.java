/**
 * Pins an anchor on bodyA to an anchor on bodyB. The inherited fields worldAnchorA and
 * worldAnchorB hold the current world positions of anchor A and anchor B.
 */
final class RevoluteJoint extends Joint {
    private Vector2D accumulatedImpulse ;
    private Mat22 massMatrix ;
    private float motorMass ;
    private float motorImpulse ;
    float maxMotorTorque ;
    float motorSpeed ;
    boolean enableMotor ;
    /**
     * The anchor arguments are offsets from each body's position in world axes. The transposed
     * rotation turns them into body-local anchors, so transform·anchor + position gives the world
     * points back.
     */
    RevoluteJoint(Body bodyA, Body bodyB, float anchorAX, float anchorAY, float anchorBX, float anchorBY) {
        super() ;
        this.bodyA = bodyA ;
        this.bodyB = bodyB ;
        this.anchorA = new Vector2D(anchorAX, anchorAY) ;
        this.anchorB = new Vector2D(anchorBX, anchorBY) ;
        this.bodyA.transform.transposed().multiplyInPlace(this.anchorA) ;
        this.bodyB.transform.transposed().multiplyInPlace(this.anchorB) ;
        this.worldAnchorA = this.bodyA.transform.multiply(this.anchorA).add(this.bodyA.position) ;
        this.worldAnchorB = this.bodyB.transform.multiply(this.anchorB).add(this.bodyB.position) ;
        this.jointType = JointType.JOINT_REVOLUTE ;
        this.accumulatedImpulse = new Vector2D() ;
    }
    @Override
    final void warmStart() {
        Vector2D r1 = this.bodyA.transform.multiply(this.anchorA);
        Vector2D r2 = this.bodyB.transform.multiply(this.anchorB);
        this.worldAnchorA.set(r1.x + this.bodyA.position.x, r1.y + this.bodyA.position.y);
        this.worldAnchorB.set(r2.x + this.bodyB.position.x, r2.y + this.bodyB.position.y);
        // setup matrix
        this.massMatrix = new Mat22(this.bodyA.invMass + this.bodyB.invMass, 0, 0,
                                    this.bodyA.invMass + this.bodyB.invMass);
        Mat22 k1 = new Mat22(this.bodyA.invInertia * r1.y * r1.y, -this.bodyA.invInertia * r1.x * r1.y,
                             -this.bodyA.invInertia * r1.x * r1.y, this.bodyA.invInertia * r1.x * r1.x);
        Mat22 k2 = new Mat22(this.bodyB.invInertia * r2.y * r2.y, -this.bodyB.invInertia * r2.x * r2.y,
                             -this.bodyB.invInertia * r2.x * r2.y, this.bodyB.invInertia * r2.x * r2.x);
        this.massMatrix.add(k1);
        this.massMatrix.add(k2);
        this.massMatrix.invert();

        // Inverse of the summed inverse inertias, which turns an angular speed error into a motor
        // impulse.
        this.motorMass = 1f / (this.bodyA.invInertia + this.bodyB.invInertia);

        // apply cached accumulated impulses
        this.bodyA.applyImpulse(this.accumulatedImpulse, this.worldAnchorA);
        // The cached impulse acts on the two anchors with opposite signs, matching the signs solve
        // uses.
        this.bodyB.applyImpulse(this.accumulatedImpulse.negate(), this.worldAnchorB);

        // The motor impulse saved by the last solve is reapplied with opposite signs on the two
        // bodies.
        if(this.enableMotor) {
            this.bodyA.addTorque(this.motorImpulse);
            this.bodyB.addTorque(- this.motorImpulse);
        }
    }
    @Override
    final void solve(float dt) {
        Vector2D r1 = this.bodyA.transform.multiply(this.anchorA);
        Vector2D r2 = this.bodyB.transform.multiply(this.anchorB);

        // cDot is anchor A's velocity minus anchor B's velocity, each being linear velocity plus
        // angular velocity crossed with its arm; the joint drives it toward zero.
        Vector2D cDot = this.bodyA.velocity.clone();
        cDot.subLocal(this.bodyB.velocity);
        cDot.x += - this.bodyA.angularVelocity * r1.y;
        cDot.y += this.bodyA.angularVelocity * r1.x;
        cDot.x -= - this.bodyB.angularVelocity * r2.y;
        cDot.y -= this.bodyB.angularVelocity * r2.x;

        // The impulse that cancels cDot is -K⁻¹·cDot. It is summed into accumulatedImpulse so the
        // next warmStart can reapply it.
        Vector2D force = this.massMatrix.multiply(cDot).negate();
        this.accumulatedImpulse.addLocal(force);

        this.bodyA.applyImpulse(force, this.worldAnchorA);
        this.bodyB.applyImpulse(force.negate(), this.worldAnchorB);

        if(this.enableMotor) {
            // motorSpeed is the target relative spin of B against A.
            float cDot2 = this.bodyB.angularVelocity - this.bodyA.angularVelocity - this.motorSpeed;
            // dmi is that speed error times motorMass: motorMass 2 and an error of 0.5 give 1
            // before clamping.
            float dmi = this.motorMass * cDot2;
            float oldMi = this.motorImpulse;
            this.motorImpulse += dmi;
            // The accumulated motor impulse is clamped to ±maxMotorTorque·dt, and only the part
            // actually accepted is applied. Example: limit 0.1, old 0.08, dmi 0.05 gives a new
            // total of 0.1, so 0.02 is applied.
            this.motorImpulse = (this.motorImpulse > this.maxMotorTorque * dt) ? this.maxMotorTorque * dt
                    : (this.motorImpulse < -this.maxMotorTorque * dt) ? -this.maxMotorTorque * dt : this.motorImpulse;
            dmi = this.motorImpulse - oldMi;

            this.bodyA.addTorque(dmi);
            this.bodyB.addTorque(-dmi);
        }
    }
    @Override
    final void correctPosition() {
        Vector2D r1 = this.bodyA.transform.multiply(this.anchorA);
        Vector2D r2 = this.bodyB.transform.multiply(this.anchorB);
        this.worldAnchorA.set(r1.x + this.bodyA.position.x, r1.y + this.bodyA.position.y);
        this.worldAnchorB.set(r2.x + this.bodyB.position.x, r2.y + this.bodyB.position.y);

        // setup matrix
        this.massMatrix = new Mat22(this.bodyA.invMass + this.bodyB.invMass, 0, 0,
                                    this.bodyA.invMass + this.bodyB.invMass);
        Mat22 k1 = new Mat22(this.bodyA.invInertia * r1.y * r1.y, -this.bodyA.invInertia * r1.x * r1.y,
                             -this.bodyA.invInertia * r1.x * r1.y, this.bodyA.invInertia * r1.x * r1.x);
        Mat22 k2 = new Mat22(this.bodyB.invInertia * r2.y * r2.y, -this.bodyB.invInertia * r2.x * r2.y,
                             -this.bodyB.invInertia * r2.x * r2.y, this.bodyB.invInertia * r2.x * r2.x);
        this.massMatrix.add(k1);
        this.massMatrix.add(k2);
        this.massMatrix.invert();

        // direction
        final float k_slop = 0.002f ;
        final float percent = 0.2f ;
        final float dist ;
        // Correction points from anchor A to anchor B with length dist − 0.002, floored at 0, and
        // it is capped at 0.2 when dist itself exceeds 0.2: dist 0.5 gives 0.2 and dist 0.1 gives
        // 0.098.
        Vector2D cDir = this.worldAnchorB.sub(this.worldAnchorA);
        dist = cDir.length();
        cDir.normalize();
        Vector2D correction = cDir;
        correction.scaleLocal(Math.max(dist - k_slop, 0));
        if(dist > percent) {
            correction.normalize();
            correction.scaleLocal(percent) ;
        }
        // K⁻¹ turns the gap into an impulse, applied at anchor A and negated at anchor B in the
        // same way as in solve.
        this.massMatrix.multiplyInPlace(correction);
        this.bodyA.applyImpulse(correction, this.worldAnchorA);
        this.bodyB.applyImpulse(correction.negate(), this.worldAnchorB);
        // For a PolygonShape this rebuilds world vertices from the current position and angle, and
        // rebuilds normals only when the angle has changed.
        this.bodyA.updateTransform() ;
        this.bodyB.updateTransform() ;
    }
    @Override
    final void prepare() {
        Vector2D r1 = this.bodyA.transform.multiply(this.anchorA);
        Vector2D r2 = this.bodyB.transform.multiply(this.anchorB);
        this.worldAnchorA.set(r1.x + this.bodyA.position.x, r1.y + this.bodyA.position.y);
        this.worldAnchorB.set(r2.x + this.bodyB.position.x, r2.y + this.bodyB.position.y);

        // The anchors are refreshed before this check, so they hold current positions even when
        // the joint ends. A dead body on either side, or two static bodies, marks the joint done.
        if (this.bodyA.isDead || this.bodyB.isDead) {
            this.done = true;
            return;
        }

        if (this.bodyA.isStatic && this.bodyB.isStatic) {
            this.done = true;
        }
    }
}
