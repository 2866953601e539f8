import java.awt.Color;
import java.util.ArrayList;

/**
 * Base for simulated bodies. Static or fixed bodies ignore every impulse and torque method below.
 * CircleBody also gives static bodies zero mass and zero inverses.
 */
abstract class Body {

    /**
     * Двуx-мерный вектор состоящий из x and y.
     */
    Vector2D position;

    /**
     * Двуx-мерный вектор состоящий из x and y.
     */
    Vector2D velocity;

    /**< Угол е радианах. */
    float angle;

    /**< Угол предыдущего тика. */
    float lastAngle = -1;

    /**< Угловая скорость. */
    float angularVelocity;

    /**< Масса тела. */
    float mass;

    /**< Обратная масса. */
    float invMass;

    /**< Поворотный момент. */
    float inertia;

    /**< Отратный поворотный момент. */
    float invInertia;

    /**< Упругость тела. */
    float restitution = 0.5f;

    /**< Шероховатость поверхности тела. */
    float friction = 0.5f;

    float density = 1.0f;

    /**< Marked for removal at World's next cleanup. */
    boolean isDead;

    /**< Статично ли тело или нет. */
    boolean isStatic;

    /**< Неподвижное ли тело или нет. */
    boolean isFixed;

    boolean collidable = true;

    int layer;

    /**< Тип тела. */
    BodyType bodyType = BodyType.BODY_NULL;

    /**< Ограничения тела. */
    AABB bounds;

    /**< Преобразование тела. */
    Mat22 transform;

    /**< Дочерние тела. */
    ArrayList<Body> children;

    Color color;

    /**< Bodies in the world joined to this one by a joint. */
    ArrayList<Body> jointedBodies;

    /**< Дочерние фикстуры. */
    ArrayList<Joint> fixtures;

    boolean pinnedToWorld;

    int groupIndex;

    Body() {
        bounds = new AABB();
        velocity = new Vector2D();
        position = new Vector2D();
        transform = new Mat22();
        children = new ArrayList<>();
        jointedBodies = new ArrayList<>();
        fixtures = new ArrayList<>();
        // Random hue with saturation in 0.3–0.8. Brightness is 1 minus a product of three randoms,
        // so it lies in (0, 1] and is usually close to 1.
        color = Color.getHSBColor((float) Math.random(),
                (float) Math.random() * 0.5f + 0.3f,
                1.0f - (float) (Math.random() * Math.random() * Math.random()));
        groupIndex = -1;
        layer = -1;
    }

    @Override
    public abstract Body clone();

    /**
     * Вычисляет масс тела.
     * @param density Плотность.
     */
    abstract void setMass(float density);

    /**
     * Обновляет границы тела.
     */
    abstract void updateBounds();

    /**
     * Устанавливает угол тела в радианах.
     * @param angle Угол.
     * @see #angle
     */
    final void setAngle(float angle) {
        this.angle = angle;
        updateTransform();
    }

    void updateTransform() {
        // The rotation matrix is rebuilt only when the angle changed since the last build, so
        // calling this every step is cheap.
        if (lastAngle == -1 || lastAngle != angle) {
            transform.setRotation(angle);
            lastAngle = angle;
        }
    }

    /**
     * Применяет импульс к телу и вращает его вокруг центра масс.
     * Импульс - это событие или сила, которая влияет на скорость движения
     * за промежуток времени. Импульс может быть обычным событием, например
     * сила, или обоими включающими время. Магнитуда импульса - это
     * сила умноженная на продолжительностью.
     *
     * @param impulse Импульс
     * @param position Позиция
     */
    final void applyImpulse(Vector2D impulse, Vector2D position) {
        if (isStatic || isFixed) {
            return;
        }
        // Linear part: velocity changes by impulse times inverse mass. For example, impulse (2, 0)
        // with invMass 0.5 adds (1, 0).
        velocity.addLocal(impulse.scale(invMass));
        // Angular part: the lever arm from the center of mass to the point, crossed with the
        // impulse and scaled by inverse inertia.
        angularVelocity += (position.sub(this.position)).cross(
                impulse) * invInertia;
    }

    /**
     * Применяет позиционный импульс к телу, перемещая его вокруг центра масс.
     * Позиционные импульсы обычно применяются напрямую для корректировки
     * позиции тела после разрешения коллизии солвером.
     *
     * @param impulse Импульс
     * @param position Позиция
     */
    final void applyPositionImpulse(Vector2D impulse, Vector2D position) {
        if (isStatic || isFixed) {
            return;
        }
        // Moves the body directly instead of changing its velocity. The lever arm on the next line
        // is taken from the already shifted position.
        this.position.addLocal(impulse.scale(invMass));
        angle += (position.sub(this.position)).cross(impulse) * invInertia;
    }

    /**
     * Применяет поворотный импульс, что-бы придать телу угловое ускорение.
     *
     * @param torque Поворотный момент
     */
    final void addTorque(float torque) {
        if (isStatic || isFixed) {
            return;
        }
        // Unlike addAngularImpulse, this changes angular velocity, not the angle.
        angularVelocity += torque * invInertia;
    }

    /**
     * Применяет угловой импульс, что-бы сдвинуть тело на угол.
     *
     * @param impulse Импульс
     */
    final void addAngularImpulse(float impulse) {
        if (isStatic || isFixed) {
            return;
        }
        // Rotates directly, and the transform stays stale until updateTransform is called.
        angle += impulse * invInertia;
    }

    /**
     * Добавляет дочернее тело к текущему, а текущее - к дочернему.
     *
     * @param body Дочернее тело.
     * @see #children
     */
    final void addChild(Body body) {
        Body b = body;
        Body j = this;
        // Links both directions in turn, first this to body and then body to this. It stops once a
        // link already exists or the body is this one, so self-links and duplicates are never
        // added.
        while (b != j && !j.children.contains(b)) {
            j.children.add(b);
            Body next = b;
            b = j;
            j = next;
        }
    }

    /**
     * Убирает дочернее тело из текущего, а текущее - из дочернего.
     *
     * @param body Дочернее тело.
     * @see #children
     */
    private void removeChild(Body body) {
        Body b = body;
        Body j = this;
        // Mirrors addChild: it removes both directions and stops at the first missing link.
        while (b != j && j.children.contains(b)) {
            j.children.remove(b);
            Body next = b;
            b = j;
            j = next;
        }
    }

    /**
     * Удаляет дочерние тела.
     */
    final void detachChildren() {
        // Each removeChild call drops this child from the list, relying on the mutual links that
        // addChild creates.
        while (!children.isEmpty()) {
            children.get(0).removeChild(this);
        }
    }
}
