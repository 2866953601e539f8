//Шарнир у двери
final class HingeJoint extends Joint {

    /**
     * Отличие углов межде телами A и B.
     */
    private float referenceAngle;

    /**
     * Масса коэффицент - Нужен для того что-бы вычислить угловой вектор скорости.
     */
    private float massCoefficient;

    /**
     * Аккумулированный импульс между телами.
     */
    private Vector2D accumulatedImpulse;

    /**
     * Эффективная масса шарнира.
     */
    private Mat22 effectiveMass;

    /**
     * Аккумулированный угловой импульс.
     */
    private float accumulatedAngularImpulse;

    /**
     * Конструирует шарнир, добавляет ему тела A и B. Его локальные точки оборота A_anchorA и A_anchorB.
     *
     * @param a Тело A.
     * @param b Тело B.
     * @param anchorX Локальный оборот тела A по оси X.
     * @param anchorY Локальный оборот тела A по оси Y.
     * @param anchor2X Локальный оборот тела B по оси X.
     * @param anchor2Y Локальный оборот тела B по оси Y.
     */
    public HingeJoint(Body a, Body b, float anchorX, float anchorY, float anchor2X, float anchor2Y) {
        bodyA = a;
        bodyB = b;
        anchorA = new Vector2D(anchorX, anchorY);
        anchorB = new Vector2D(anchor2X, anchor2Y);
        // The transposed rotation is the inverse rotation, so anchors given in world coordinates
        // are stored in each body's local frame.
        bodyA.transform.transposed().multiplyInPlace(anchorA);
        bodyB.transform.transposed().multiplyInPlace(anchorB);
        // worldAnchorA and worldAnchorB hold the world positions of the anchors on A and B, and
        // every phase refreshes them.
        worldAnchorA = bodyA.transform.multiply(anchorA).add(bodyA.position);
        worldAnchorB = bodyB.transform.multiply(anchorB).add(bodyB.position);
        jointType = JointType.JOINT_FIXATE;
        // The relative angle at creation. The position phase drives bodyB.angle - bodyA.angle back
        // toward this value.
        referenceAngle = bodyB.angle - bodyA.angle;
        accumulatedImpulse = new Vector2D();
    }

    /**
     * Расчитывает эффективную массу joint'а и применяет накопленные импульсы.
     */
    @Override
    public final void warmStart() {
        Vector2D r1 = bodyA.transform.multiply(anchorA);
        Vector2D r2 = bodyB.transform.multiply(anchorB);
        worldAnchorA.set(r1.x + bodyA.position.x, r1.y + bodyA.position.y);
        worldAnchorB.set(r2.x + bodyB.position.x, r2.y + bodyB.position.y);
        Mat22 k1 = new Mat22(bodyA.invMass + bodyB.invMass, 0f, 0f, bodyA.invMass + bodyB.invMass);
        Mat22 k2 = new Mat22(bodyA.invInertia * r1.y * r1.y, -bodyA.invInertia * r1.x * r1.y, -bodyA.invInertia * r1.x * r1.y, bodyA.invInertia * r1.x * r1.x);
        Mat22 k3 = new Mat22(bodyB.invInertia * r2.y * r2.y, -bodyB.invInertia * r2.x * r2.y, -bodyB.invInertia * r2.x * r2.y, bodyB.invInertia * r2.x * r2.x);
        k1.add(k2);
        k1.add(k3);
        effectiveMass = k1;
        effectiveMass.invert();
        // Effective mass for relative rotation. With both inverse inertias zero, the denominator
        // is zero.
        massCoefficient = 1f / (bodyA.invInertia + bodyB.invInertia);
        // Reapplies last step's accumulated impulses, equal and opposite on the two bodies, so the
        // solver starts near the previous solution.
        bodyA.applyImpulse(accumulatedImpulse, worldAnchorA);
        bodyB.applyImpulse(accumulatedImpulse.negate(), worldAnchorB);
        bodyA.addTorque(accumulatedAngularImpulse);
        bodyB.addTorque(-accumulatedAngularImpulse);
    }

    /**
     * Расчитывает скорость.
     */
    @Override
    public final void solve(float dt) {
        Vector2D r1 = bodyA.transform.multiply(anchorA);
        Vector2D r2 = bodyB.transform.multiply(anchorB);
        // vp is the velocity of A's anchor minus that of B's, each being v + ω×r with ω×r =
        // (-ω·ry, ω·rx).
        Vector2D vp = bodyA.velocity.clone();
        vp.subLocal(bodyB.velocity);
        vp.x += (-bodyA.angularVelocity * r1.y);
        vp.y += (bodyA.angularVelocity * r1.x);
        vp.x -= (-bodyB.angularVelocity * r2.y);
        vp.y -= (bodyB.angularVelocity * r2.x);
        // This impulse brings the relative anchor velocity to zero, and it is accumulated for the
        // next warm start.
        Vector2D impulse = effectiveMass.multiply(vp).negate();
        accumulatedImpulse.addLocal(impulse);
        bodyA.applyImpulse(impulse, worldAnchorA);
        bodyB.applyImpulse(impulse.negate(), worldAnchorB);
        float deltaW = bodyB.angularVelocity - bodyA.angularVelocity;
        // The angular part removes the relative spin between B and A rather than limiting it.
        float angularImpulse = massCoefficient * deltaW;
        accumulatedAngularImpulse += angularImpulse;
        bodyA.addTorque(angularImpulse);
        bodyB.addTorque(-angularImpulse);
    }

    /**
     * Расчитывает позицию.
     */
    @Override
    public final void correctPosition() {
        Vector2D r1 = bodyA.transform.multiply(anchorA);
        Vector2D r2 = bodyB.transform.multiply(anchorB);
        worldAnchorA.set(r1.x + bodyA.position.x, r1.y + bodyA.position.y);
        worldAnchorB.set(r2.x + bodyB.position.x, r2.y + bodyB.position.y);
        float angle = bodyB.angle - bodyA.angle - referenceAngle;
        float limit = 0.17f;// Устанавливаем границы вращения.
        // The angle error is clamped to ±0.17 rad per call. For example, an error of 0.3 is
        // corrected by at most 0.17 (times massCoefficient) now and the rest on later calls.
        float clampedAngle = angle > limit ? limit : angle < -limit
                        ? -limit : angle;
        float angularImpulse = massCoefficient * clampedAngle;
        bodyA.addAngularImpulse(angularImpulse);
        bodyB.addAngularImpulse(-angularImpulse);
        // Rebuilt because positions changed since warmStart. The anchor arms still come from
        // before the angular correction above.
        effectiveMass = new Mat22(bodyA.invMass + bodyB.invMass, 0f, 0f, bodyA.invMass + bodyB.invMass);
        Mat22 K3 = new Mat22(bodyA.invInertia * r1.y * r1.y, -bodyA.invInertia * r1.x * r1.y, -bodyA.invInertia * r1.x * r1.y, bodyA.invInertia * r1.x * r1.x);
        Mat22 K4 = new Mat22(bodyB.invInertia * r2.y * r2.y, -bodyB.invInertia * r2.x * r2.y, -bodyB.invInertia * r2.x * r2.y, bodyB.invInertia * r2.x * r2.x);
        effectiveMass.add(K3);
        effectiveMass.add(K4);
        effectiveMass.invert();
        Vector2D correction = worldAnchorB.sub(worldAnchorA);
        float dist = correction.length();
        correction.normalize();
        // Subtracts a 0.002 slop so tiny gaps are left alone. For example, a gap of 0.001 yields
        // no correction.
        correction.scaleLocal(Math.max(dist - 0.002f, 0f));
        // Caps the correction at 0.2 per call, so a gap of 0.5 becomes 0.498 and then 0.2.
        if (dist > 0.2f) {
            correction.normalize();
            correction.scaleLocal(0.2f);
        }
        effectiveMass.multiplyInPlace(correction);
        bodyA.applyPositionImpulse(correction, worldAnchorA);
        bodyB.applyPositionImpulse(correction.negate(), worldAnchorB);
        // Rebuilds the rotation matrices so the next step sees the corrected angles.
        bodyA.updateTransform();
        bodyB.updateTransform();
    }

    /**
     * Подготавливает joint, к его работе.
     */
    @Override
    final void prepare() {
        Vector2D r1 = bodyA.transform.multiply(anchorA);
        Vector2D r2 = bodyB.transform.multiply(anchorB);
        worldAnchorA.set(r1.x + bodyA.position.x, r1.y + bodyA.position.y);
        worldAnchorB.set(r2.x + bodyB.position.x, r2.y + bodyB.position.y);
        // The joint is marked done when either body is dead or both are static, and done is never
        // cleared here.
        if (bodyA.isDead || bodyB.isDead) {
            done = true;
        }
        if (bodyA.isStatic && bodyB.isStatic) {
            done = true;
        }
    }
}
