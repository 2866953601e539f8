/**
 * Collects clicked points and, once the outline is closed near its first point, turns them into a
 * polygon added to the world.
 */
final class HullBuilder {

    /**< Массив точек вершин. */
    Vector2D[] points;

    /**< Количество вершин. */
    int count;

    /**< Объект для взаимодействия с физическим миром. */
    final Physics physics;

    /**
     * Конструирует оболочку тела, устанавливает объект физического мира.
     *
     * @param theApplication Физический мир.
     * @see #physics
     */
    HullBuilder(Physics theApplication) {
        physics = theApplication;
        count = 0;
        // Fixed capacity of 500 points.
        points = new Vector2D[500];
    }

    /**
     * Создаёт для создаваемого тела хитбокс.
     */
    final void updateHull() {
        // A polygon needs at least three points.
        if (count >= 3) {
            // The distance is measured in world units and multiplied by scale, so the 50 threshold
            // is in screen units.
            float distanceR = ((points[0]).
                    sub(new Vector2D(physics.toWorldX(physics.mouseX),
                            physics.toWorldY(physics.mouseY)))).length();
            // Контур замыкается, только если курсор рядом с первой точкой.
            if (distanceR * physics.scale > 50f) {
                return;
            }

            // формируем выпуклый многоугольник на основе множества точек
            Vector2D[] hull;
            if (count <= 2) {
                hull = null;
            } else {
                Vector2D[] hullA = Physics.convexHull(points, count);
                Vector2D[] hullB = Physics.convexHullReverse(points, count);
                // Keeps the hull with fewer vertices, and on a tie convexHull wins.
                hull = hullA.length <= hullB.length ? hullA : hullB;
            }
            if (hull != null) {
                float[] xs = new float[hull.length];
                float[] ys = new float[hull.length];
                for (int i = 0; i < xs.length; ++i) {
                    xs[i] = hull[i].x;
                    ys[i] = hull[i].y;
                }
                physics.world.addBody(new PolygonShape(xs, ys, false));
                // Points are cleared only after a polygon is built, so an unclosed outline keeps
                // its points.
                count = 0;
            }
        }
    }
}
