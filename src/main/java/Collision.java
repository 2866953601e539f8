/**
 * Narrow-phase tests. collideCirclePolygon finds where a circle touches or enters a polygon, fills
 * up to two Manifold entries in the caller's array and returns the count. findSeparation and its
 * helper edgeSeparation search polygon A's edge normals for the greatest separation of polygon B,
 * and clipSegmentToLine trims a two-point segment to one side of a line. They read worldVertices
 * and normals as stored, so the polygons' updateTransform must have run for the current pose.
 */
final class Collision {
    /**
     * bodyA must be a CircleBody and bodyB a PolygonShape, or the casts throw; manifolds needs
     * room for two entries.
     */
    static int collideCirclePolygon(Body bodyA, Body bodyB, Manifold[] manifolds) {
        CircleBody circle = (CircleBody) bodyA;
        PolygonShape polygon = (PolygonShape) bodyB;

        float minDist = Float.POSITIVE_INFINITY;
        int bestEdge = -1;
        Vector2D[] verts = polygon.worldVertices;
        int count = polygon.vertexCount;
        Vector2D bestNormal = new Vector2D();
        Vector2D edgeNormal = new Vector2D();
        // First pass: among edges whose span holds the centre's projection and whose line lies
        // within one radius, keep the one nearest the centre, which is the deepest edge contact.
        for (int edge = 0; edge < count; edge++) {
            Vector2D v0 = verts[edge];
            Vector2D v1 = verts[(edge + 1) % count];
            Vector2D edgeVec = v1.sub(v0);

            // Right-hand perpendicular of the edge, which points outward when the vertices run
            // counterclockwise.
            edgeNormal.set(edgeVec.y, -edgeVec.x);
            edgeNormal.normalize();

            Vector2D toStart = circle.position.sub(v0);
            Vector2D toEnd = circle.position.sub(v1);
            // The dot products share a sign when the centre projects before the start or past the
            // end; the absolute cross product over edge length is the centre's distance to the
            // edge line, on either side.
            if ((toStart.dot(edgeVec) * toEnd.dot(edgeVec) > 0) ||
                    (Math.abs(toStart.cross(edgeVec)) / edgeVec.length() > circle.radius)) {
                // not within the center range of the edge
                continue;
            }

            // Never positive here: with radius 1 and distance 0.75, sep is -0.25, and a smaller
            // sep is a deeper edge.
            float sep = Math.abs(toStart.cross(edgeVec)) / edgeVec.length() - circle.radius;
            if (minDist > sep) {
                bestEdge = edge;
                minDist = sep;
                bestNormal.set(edgeNormal);
            }
        }

        Manifold manifold;
        if (bestEdge >= 0) {
            // there is a non-vertex collision point
            manifold = new Manifold();
            manifold.depth = minDist;
            manifold.normal = bestNormal;
            manifold.point = circle.position.sub(bestNormal.scale(circle.radius));
            manifolds[0] = manifold;
            return 1;
        } else {
            // the closest point is a vertex
            float minVertexDist = Float.POSITIVE_INFINITY;
            int result = 0;
            Vector2D toVertex;
            float vDist;
            // Second pass: only vertices inside the circle count; the normal runs from vertex to
            // centre, and the point is one radius back along it from the centre.
            for (int v = 0; v < count; v++) {
                toVertex = circle.position.sub(verts[v]);
                vDist = toVertex.length() - circle.radius;
                if (vDist > 0) {
                    // not colliding
                    continue;
                } else {
                    // A vertex is stored only when deeper than the last one stored and while fewer
                    // than two are stored, so after two the rest are skipped.
                    if (minVertexDist > vDist) {
                        if (result < 2) {
                            minVertexDist = vDist;
                            manifold = new Manifold();
                            manifold.depth = vDist;
                            toVertex.normalize();
                            manifold.normal = toVertex;
                            manifold.point.set(circle.position.x - toVertex.x * circle.radius,
                                    circle.position.y - toVertex.y * circle.radius);
                            manifolds[result] = manifold;
                            result++;
                        }
                    }
                }
            }
            if (result > 0) {
                return result;
            }
            // the circle center may lie entirely inside the polygon
            boolean contained = true;
            for (int v = 0; v < count; v++) {
                Vector2D a = verts[v];
                Vector2D b = verts[(v + 1) % count];
                Vector2D edgeA = b.sub(a);
                Vector2D offsetA = circle.position.sub(a);
                if (edgeA.x * offsetA.y - edgeA.y * offsetA.x < 0) {
                    contained = false;
                    break;
                }
            }

            if (contained) {
                // circle center contained in poly
                float bestSeparation = Float.NEGATIVE_INFINITY;
                Vector2D localNormal = null;
                Vector2D localPoint = null;

                Vector2D edgeDir = new Vector2D();
                for (int f = 0; f < count; f++) {
                    Vector2D a = verts[f];
                    Vector2D b = verts[(f + 1) % count];

                    edgeDir.set(b);
                    edgeDir.subLocal(a);
                    edgeDir.normalize();

                    // This is minus that cross product over edge length, so inside it is the
                    // non-positive distance to the edge line; the largest negative value picks the
                    // nearest edge.
                    float separation = circle.position.sub(a).cross(edgeDir);
                    if (bestSeparation < separation &&
                            separation < 0f) {
                        bestSeparation = separation;
                        if (localNormal == null) {
                            localNormal = new Vector2D(b.x - a.x, b.y - a.y);
                        } else {
                            localNormal.set(b.x - a.x, b.y - a.y);
                        }
                        localNormal.normalize();
                        // rotate it 270 deg's so it points outwards
                        localNormal = new Vector2D(localNormal.y, -localNormal.x);
                        localPoint = circle.position;
                    }
                }
                if (localNormal == null || localPoint == null) {
                    return 0;
                }
                // Depth is the centre's distance to that edge with the radius not subtracted, and
                // the point is the centre itself.
                manifold = new Manifold();
                manifold.normal.set(localNormal);
                manifold.point.set(localPoint);
                manifold.depth = bestSeparation;
                manifolds[0] = manifold;
                return 1;

            }
        }
        return 0;
    }

    /**
     * Starts from polygon A's edge whose normal best matches the direction from A's position to
     * B's, checks it and both neighbours, and returns with edgeIndex -1 as soon as any separation
     * is positive. Otherwise it climbs edge by edge toward the higher neighbour until the value
     * stops rising, and returns that non-positive separation with its edge index.
     */
    final SeparationResult findSeparation(PolygonShape polyA, PolygonShape polyB) {
        SeparationResult result = new SeparationResult();
        Vector2D offset = polyB.position.sub(polyA.position);
        int bestIndex = -1;
        float maxDot = Float.NEGATIVE_INFINITY;
        Vector2D localNormal;
        float dotp;
        for (int idx = 0; idx < polyA.vertexCount; idx++) {
            localNormal = polyA.normals[idx];
            dotp = localNormal.dot(offset);
            if (dotp > maxDot) {
                maxDot = dotp;
                bestIndex = idx;
            }
        }

        float s1 = edgeSeparation(polyA, polyB, bestIndex);
        if (s1 > 0.0f) {
            // separating axis found
            result.separation = s1;
            result.edgeIndex = -1;
            return result;
        }

        float s2 = edgeSeparation(polyA, polyB, (bestIndex + 1) %
                polyA.vertexCount);
        if (s2 > 0f) {
            // separating axis found
            result.separation = s2;
            result.edgeIndex = -1;
            return result;
        }

        float s3 = edgeSeparation(polyA, polyB, (bestIndex + polyA.vertexCount - 1) %
                polyA.vertexCount);
        if (s3 > 0f) {
            // separating axis found
            result.separation = s3;
            result.edgeIndex = -1;
            return result;
        }

        // find the second best index, we're looking for the max value
        int currentIndex;
        float currentMax;
        int upLow, upHi;
        // Ties fall through: if s1 equals s2 and exceeds s3, the climb starts from the s2
        // neighbour.
        if ((s1 > s2) && (s1 > s3)) {
            currentMax = s1;
            currentIndex = bestIndex;
            result.separation = currentMax;
            result.edgeIndex = currentIndex;
            return result;
        } else if (s2 > s3) {
            currentMax = s2;
            currentIndex = (bestIndex + 1) % polyA.vertexCount;
            upLow = currentIndex;
            // upHi is chosen so (upLow + upHi) % vertexCount steps one index in the chosen
            // direction: with 4 vertices and upLow 1, upHi 5 gives 2, and upHi 3 gives 0.
            upHi = polyA.vertexCount + 1;
        } else {
            currentMax = s3;
            currentIndex = (bestIndex + polyA.vertexCount - 1) % polyA.vertexCount;
            upLow = currentIndex;
            upHi = polyA.vertexCount - 1;
        }

        boolean done = false;
        int tmpIndex;
        float s;
        while (!done) {
            tmpIndex = (upLow + upHi) % polyA.vertexCount;
            s = edgeSeparation(polyA, polyB, tmpIndex);
            if (s > 0.0f) {
                result.separation = s;
                result.edgeIndex = -1;
                return result;
            }
            if (s > currentMax) {
                upLow = tmpIndex;
                currentIndex = tmpIndex;
                currentMax = s;
            } else {
                done = true;
            }
        }
        result.separation = currentMax;
        result.edgeIndex = currentIndex;
        return result;
    }

    /**
     * Takes B's vertex that reaches furthest against A's edge normal, measured from B's position,
     * which picks the same vertex as raw coordinates would. It returns that vertex's signed
     * distance from the line through A's vertex at that edge. Example: normal (0, 1), A's vertex
     * at y 1 and B's lowest vertex at y 1.5 give 0.5, a gap.
     */
    private static float edgeSeparation(PolygonShape polyA, PolygonShape polyB, int edge) {
        Vector2D normal = polyA.normals[edge];

        float minDot = Float.POSITIVE_INFINITY;
        int minIndex = -1;
        float curDot;

        Vector2D[] worldVerticesB = polyB.worldVertices;
        Vector2D[] worldVerticesA = polyA.worldVertices;

        for (int i = 0; i < polyB.vertexCount; i++) {
            curDot = normal.x * (worldVerticesB[i].x - polyB.position.x) + normal.y * (worldVerticesB[i].y - polyB.position.y);
            if (curDot < minDot) {
                minDot = curDot;
                minIndex = i;
            }
        }
        float dotp = normal.x * (worldVerticesB[minIndex].x - worldVerticesA[edge].x) +
                normal.y * (worldVerticesB[minIndex].y - worldVerticesA[edge].y);
        return dotp;
    }

    /**
     * Keeps endpoints with normal·point − offset ≤ 0. With both kept they return as they are, with
     * neither kept both return unclipped, and with one kept it goes first and the crossing point
     * second.
     */
    final ClipPoint[] clipSegmentToLine(ClipPoint[] points, Vector2D normal, float offset) {
        ClipPoint[] clipped = new ClipPoint[2];
        int count = 0;
        float d0 = normal.dot(points[0].point) - offset;
        float d1 = normal.dot(points[1].point) - offset;
        if (d0 <= 0) {
            clipped[0] = points[0];
            count++;
        }
        if (d1 <= 0) {
            clipped[count] = points[1];
            count++;
        }
        if (count == 0) {
            clipped[0] = points[0];
            clipped[1] = points[1];
        } else if (count == 2) {
            return clipped;
        } else {
            int index = 0;
            if (d0 < 0f && d1 > 0f) {
                index = 1;
            }
            // Fraction from p0 to p1 where the distance reaches zero: d0 -1 and d1 3 give u 0.25.
            // The new point takes the discarded endpoint's feature, except when d0 is exactly 0,
            // where it lands on points[0] and takes that feature.
            float u = d0 / (d0 - d1);
            clipped[1] = new ClipPoint();
            clipped[1].point = points[1].point.sub(points[0].point).clone();
            clipped[1].point.scaleLocal(u);
            clipped[1].point.addLocal(points[0].point);
            clipped[1].feature = points[index].feature;
        }
        return clipped;
    }
}
