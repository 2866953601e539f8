import java.awt.Color;

final class CircleBody extends Body {

    /**< Радиус тела. */
    float radius;

    /**
     * Конструирует тело круга, выставляет радиус тела,
     * позицию центра масс, а также угол тела.
     *
     * @param centerX Центр масс по оси X.
     * @param centerY Центр масс по оси Y.
     * @param radius Радиус тела.
     * @param angle Угол тела.
     *
     * @see #radius
     * @see #position
     * @see #angle
     */
    CircleBody(float centerX, float centerY, float radius, float angle, boolean isStatic) {
        // radius and isStatic must be set before setMass, because setMass reads both.
        position.set(centerX, centerY);
        this.radius = radius;
        // The angle is stored without updateTransform. The lastAngle sentinel makes the first
        // update build the matrix.
        this.angle = angle;
        this.isStatic = isStatic;
        bodyType = BodyType.BODY_CIRCLE;
        setMass(density);
        updateBounds();
    }

    @Override
    final void setMass(float density) {
        // Non-positive densities leave the mass unchanged.
        if (density <= 0) return;
        this.density = density;
        if (isStatic) {
            // Zero inverse mass and inverse inertia make impulses have no effect on static
            // circles.
            inertia = invInertia = invMass = 0f;
            this.mass = 0f;
        } else {
            // Example: radius 2 and density 1 give a mass of about 12.566 and an inertia of 0.4 *
            // 12.566 * 4 ≈ 20.106.
            this.mass = radius * radius * (float) Math.PI * density;// радиус^2 * π * плотность
            invMass = 1f / this.mass;
            inertia = 0.4f * this.mass * radius * radius;
            invInertia = 1f / inertia;// Обратный поворотный момент.
        }
    }

    /**
     * Вычисляет ограничения тела.
     */
    @Override
    final void updateBounds() {
        bounds.set(
                position.x - radius, position.y - radius,
                position.x + radius, position.y + radius);
    }

    @Override
    public final Body clone() {
        // The copy is built with angle 0 and then setAngle, so its transform is rebuilt for the
        // real angle.
        CircleBody clone = new CircleBody(position.x, position.y, radius, 0f, isStatic);
        clone.setMass(density);
        clone.setAngle(angle);
        clone.angularVelocity = angularVelocity;
        clone.velocity = velocity.clone();
        clone.isFixed = isFixed;
        clone.restitution = restitution;
        clone.friction = friction;
        clone.collidable = collidable;
        // Copies RGB only, so alpha becomes opaque. Children are linked to the copy both ways,
        // while jointedBodies and fixtures are not copied.
        clone.color = new Color(color.getRed(), color.getGreen(), color.getBlue());
        for (int i = 0; i < children.size(); ++i) {
            clone.addChild(children.get(i));
        }
        return clone;
    }
}
