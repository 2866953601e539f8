/*
 * Owns the bodies, contact pairs and joints and advances them by one timeStep per step call. A
 * step marks bodies reaching past bounds as dead, sweeps out dead bodies and done joints, then
 * tests every overlapping body pair: circles against circles inline, circles against polygons
 * through Collision, and polygons against polygons by separating axes plus edge clipping. New
 * contact points inherit impulses from matching points of the stored pair, and pairs not touched
 * this step are dropped. Then come warm starting, iterationCount velocity passes over contacts and
 * joints, integration, and iterationCount position passes; bodiesAt and containsPoint test a point
 * against current shapes.
 */
import java.util.ArrayList;
import java.util.List;

final class World {
	AABB bounds;
	float timeStep;
	private List<Body> bodies;
	private List<ContactPair> contacts;
	private List<Joint> joints;
	Vector2D gravity;
	private int iterationCount;

	World(AABB bounds) {
		this.bounds = bounds.clone();
		bodies = new ArrayList<>();
		contacts = new ArrayList<>();
		joints = new ArrayList<>();
		// A step is 1/60 time unit; gravity is 9.80665 along +y, and each step makes
		// iterationCount (10) velocity passes and 10 position passes.
		timeStep = (float) (1.0 / 60);
		gravity = new Vector2D(0, 9.80665f);
		iterationCount = 10;
	}

	final void addBody(Body body) {
		// contains uses equals, so adding a body already present does nothing; addJoint works the
		// same way.
		if (!bodies.contains(body)) bodies.add(body);
	}

	final void addJoint(Joint joint) {
		if (!joints.contains(joint)) joints.add(joint);
	}

	final Body[] getBodies() {
		return bodies.toArray(new Body[bodies.size()]);
	}

	final Joint[] getJoints() {
		return joints.toArray(new Joint[joints.size()]);
	}

	/**
	 * Runs the same sweep step starts with: refreshes every body's transform and bounds, zeroes
	 * velocities of static and fixed bodies, prepares joints, and drops dead bodies and done
	 * joints.
	 */
	final void cleanUp() {
		removeDeadObjects();
	}

	final void step() {
		// 空間の外に飛び出していたら停止
		for (int i = 0; i < bodies.size(); i++) {
			Body b = bodies.get(i);

			// A body whose bounds reach past the world bounds on any side is marked dead, so
			// the cleanup right after removes it.
			if ((bounds.minX > b.bounds.minX) | (bounds.minY > b.bounds.minY)
					| (bounds.maxX < b.bounds.maxX) | (bounds.maxY < b.bounds.maxY)) {
				b.isDead = true;
				continue;
			}
		}
		
		// Clean Up
		removeDeadObjects();

		for (int i = 0; i < bodies.size(); i++) {
			Body bodyA = bodies.get(i);
			
			// 衝突の検出
			for (int j = 0; j < i; j++) {
				Body bodyB = bodies.get(j);
				
				// Disjoint（衝突しないオブジェクトは無視）
				if (!bodyA.bounds.overlaps(bodyB.bounds)) {
					continue;
				}
				// SkipBodies（衝突無効・固定物同士・連結済みの場合はスルー）
				if (!bodyA.collidable || !bodyB.collidable || ((bodyA.isStatic || bodyA.isFixed)
						&& (bodyB.isStatic || bodyB.isFixed)) || bodyA.children.contains(bodyB)
						|| bodyB.children.contains(bodyA)) {
					continue;
				}

				// 衝突点、法線ベクトル、接触深度を格納
				Manifold[] contactPoints = new Manifold[2];
				// 衝突点の数
				int ptNumber = 0;
				boolean flip = false;

				// 衝突判定
				Collision col = new Collision();
				// A type combination with no case here leaves ptNumber at 0, so the pair records
				// no contact.
				switch (bodyA.bodyType) {
				case BODY_CIRCLE:
					switch (bodyB.bodyType) {
					case BODY_CIRCLE:
						// Circle vs. Circle
						// 円の衝突判定は計算がはかどる
						CircleBody circleA = (CircleBody) bodyA;
						CircleBody circleB = (CircleBody) bodyB;
						
						Vector2D n = circleB.position.sub(circleA.position); // 法線ベクトル
						float dist = n.length();// 各座標の重心距離
						float radii = circleA.radius + circleB.radius;// 各半径の和

						// Example: A at (0,0) and B at (1.5,0), both radius 1, give depth −0.5,
						// point (1,0) on A's edge and normal (−1,0). If the centres coincide,
						// normalize zeroes n, leaving the point at A's centre and a zero normal.
						if (dist <= radii) {
							// ※ここが負の時は図形が重なっている
							float penetration = dist - radii;
							
							// 正規化
							n.normalize();

							// 衝突点の計算
							Manifold manifold = new Manifold();
							manifold.point.set(circleA.position.x + n.x * circleA.radius,
									circleA.position.y + n.y * circleA.radius);
							manifold.normal.set(-n.x, -n.y);
							manifold.depth = penetration;

							contactPoints[0] = manifold;
							ptNumber = 1;
						}
						break;
						
					case BODY_POLYGON:
						// Circle vs Polygon
						ptNumber = Collision.collideCirclePolygon(bodyA, bodyB, contactPoints);
						break;
					}
					break;

				case BODY_POLYGON:
					switch (bodyB.bodyType) {
					case BODY_CIRCLE:
						// Polygon vs. Circle
						flip = true;// 符号が逆なので
						ptNumber = Collision.collideCirclePolygon(bodyB, bodyA, contactPoints);
						break;

					case BODY_POLYGON:

						// SAT
						PolygonShape polyA = (PolygonShape) bodyA;
						PolygonShape polyB = (PolygonShape) bodyB;
						SeparationResult separationA = col.findSeparation(polyA, polyB);
						SeparationResult separationB = col.findSeparation(polyB, polyA);

						// 多角形が離れている場合
						if (separationA.separation > 0.0f || separationB.separation > 0.0f) {
							// A positive separation on either polygon's axes means a gap, so the
							// pair gets no contacts.
							break;
						}
						

						// Part1 : プリミティブ（接触可能な図形の頂点や辺）を選択する

						// 各辺を参照辺として1つ選ぶ
						boolean referenceB;
						
						// 接触辺を持つ図形
						PolygonShape incidentPoly;
						// 参照辺を持つ図形
						PolygonShape referencePoly;
						// 参照辺
						Vector2D referenceNormal;
						Vector2D sideNormal;
						// 参照辺の始点および終点
						int referenceEdge;
						
						// Find Reference Edge
						if (separationA.separation > separationB.separation + 0.00001f) {
							// 参照辺の頂点を他方の多角形のノーマルに投影した時に距離が最も遠ざかる辺が参照辺となる
							referencePoly = polyA;
							// polyA is the reference only when its separation beats polyB's by
							// more than 0.00001; ties go to polyB.
							incidentPoly = polyB;
							referenceEdge = separationA.edgeIndex;
							referenceB = false;
						} else {
							referencePoly = polyB;
							incidentPoly = polyA;
							referenceEdge = separationB.edgeIndex;
							referenceB = true;
						}

						// 分離軸の設定
						referenceNormal = referencePoly.normals[referenceEdge];
						// sideNormal is referenceNormal turned a quarter turn: (0, 1) gives (−1,
						// 0).
						sideNormal = new Vector2D(-referenceNormal.y, referenceNormal.x);
						
						// 参照頂点を通る分離軸を検索することにより、右端のサイド平面を見つける
						Vector2D[] vs = referencePoly.worldVertices;
						// 接触辺を求める
						ClipPoint[] cp = findIncidentEdge(incidentPoly, referencePoly, referenceEdge);

                        // それぞれの面と法線ベクトルとの直交ベクトルを用いる
						cp = col.clipSegmentToLine(cp, sideNormal.negate(), -sideNormal.dot(vs[referenceEdge]));
						
						// The clip against the reference edge's start vertex may leave nothing; a
						// null ends this pair with no contact.
						if (cp == null) {
							break;
						}

						// The second clip uses the edge's end vertex; the modulo wraps the last
						// edge back to vertex 0.
						cp = col.clipSegmentToLine(cp, sideNormal, sideNormal.dot(vs[(referenceEdge + 1)
								% referencePoly.vertexCount]));
						
						// 二度目のnullチェック
						if (cp == null) {
							break;
						}

						// 法線ベクトルを反転
						Vector2D contactNormal = referenceB ? referenceNormal : referenceNormal.negate();
						// Part3 : 候補の中で深度が負の値を与える点を選ぶ
						for (int k = 0; k < 2; k++) {
							// separation is how far the clipped point lies past the reference face
							// along its normal: face at 1 and point at 0.9 give −0.1, kept as
							// depth.
							float separation = referenceNormal.dot(cp[k].point)
									- referenceNormal.dot(vs[referenceEdge]);
							// マイナスではない深度は無視
							if (separation < 0.0f) {
								Manifold manifold = new Manifold();
								manifold.normal.set(contactNormal);
								manifold.point.set(cp[k].point);
								manifold.depth = separation;
								manifold.id = cp[k].feature;
								manifold.id.flipped = referenceB;
								contactPoints[ptNumber] = manifold;
								ptNumber++;
							}
						}
						break;
					}
					break;
				}

				// インスタンスをフリップ
				if (flip) {
					// collideCirclePolygon got the bodies swapped, so the normals are negated to
					// match the bodyA/bodyB order. The ids are rebuilt with the incident edge (indexB)
					// and the reference edge (indexA) swapped.
					for (int k = 0; k < ptNumber; k++) {
						contactPoints[k].normal.negateLocal();
						contactPoints[k].id = new ContactId(contactPoints[k].id.indexB,
								contactPoints[k].id.indexA, contactPoints[k].id.featureType,
								contactPoints[k].id.flipped);
					}
				}

				// 衝突点を格納
				if (ptNumber > 0) {
					// Only pairs with at least one point are built; a pair that stops touching is
					// not refreshed and is dropped by the stale sweep.
					ContactPair pair = new ContactPair(bodyA, bodyB);
					// Contact Collisions
					pair.prepareContacts(contactPoints, ptNumber);
					// indexOf uses ContactPair.equals, matching on the same body instances in the
					// same roles.
					int index = contacts.indexOf(pair);
					if (index == -1) {
						// 指定した pair が含まれない場合ContactPairを新規作成
						contacts.add(pair);
					} else {
						// ContactPairがすでに存在する場合
						ContactPair oldContact = contacts.get(index);
						// 前回と同じ接触点なら累積インパルスを引き継ぐ
						for (int o = 0; o < oldContact.pointCount; o++) {
							// Each fresh point whose id equals an old point's id takes that
							// point's normal and tangent impulses for warm starting; unmatched
							// points keep the values they were created with.
							Manifold old = oldContact.points[o];
							for (int n = 0; n < pair.pointCount; n++) {
								Manifold fresh = pair.points[n];
								if (old.id.equals(fresh.id)) {
									fresh.normalImpulse = old.normalImpulse;
									fresh.tangentImpulse = old.tangentImpulse;
								}
							}
						}
						
						// The stored pair is updated in place so it keeps its list position. Its
						// stale flag becomes false like the fresh pair's.
						oldContact.points = pair.points;
						oldContact.bodyA = pair.bodyA;
						oldContact.bodyB = pair.bodyB;
						oldContact.stale = pair.stale;
						oldContact.restitution = pair.restitution;
						oldContact.friction = pair.friction;
						oldContact.pointCount = pair.pointCount;

					}
				}
			}
		}
		// stale is still true only for pairs not refreshed this step, so those are dropped. The
		// next loop sets it true again on all survivors.
		for (int i = 0; i < contacts.size(); i++) {
			ContactPair contact = contacts.get(i);
			if (contact.stale) {
				contacts.remove(i);
				i--;
			}
		}

		for (int i = 0; i < contacts.size(); i++) {
			ContactPair contact = contacts.get(i);
			contact.stale = true;

			// スリープ中の物体がないことの確認
			if (contact.bodyA.isDead || contact.bodyB.isDead) {
				continue;
			}

			// インパルスの適用
			// 基本的には衝突後の衝撃値を格納して次のステップで適用
			for (int j = 0; j < contact.pointCount; j++) {
				// Warm start applies last step's accumulated impulses before iterating. Pairs with
				// a dead body are skipped.
				Manifold pt = contact.points[j];
				contact.bodyA.applyImpulse(pt.normal.scale(pt.normalImpulse), pt.point);
				contact.bodyB.applyImpulse(pt.normal.scale(-pt.normalImpulse), pt.point);

				// 摩擦の計算
				contact.bodyA.applyImpulse(pt.tangent.scale(pt.tangentImpulse), pt.point);
				contact.bodyB.applyImpulse(pt.tangent.scale(-pt.tangentImpulse), pt.point);

				// 位置補正の累積値をリセット
				pt.positionImpulse = 0.0f;
			}
		}

		// Jointのウォームスタート
		for (int i = 0; i < joints.size(); i++) {
			joints.get(i).warmStart();
		}

        // イテレーションループ
		for (int i = 0; i < iterationCount; i++) {
			// Each pass solves every contact, then every joint, so later passes see the impulses
			// earlier ones applied.
			for (int j = 0; j < contacts.size(); j++) {
				ContactPair pair = contacts.get(j);
				pair.applyImpulses();
			}
			for (int j = 0; j < joints.size(); j++) {
				Joint joint = joints.get(j);
				joint.solve(timeStep);
			}
		}

		// 質点の座標更新
		for (int i = 0; i < bodies.size(); i++) {
			Body body = bodies.get(i);
			// Position moves with the velocity from before gravity, which is added afterward: a
			// body at rest does not move this step and its y velocity becomes about 0.163. Static
			// and fixed bodies skip this but still refresh transform and bounds.
			if (!body.isStatic && !body.isFixed) {
			// 座標の更新
			body.position.addLocal(body.velocity.scale(timeStep));
				body.velocity.addLocal(gravity.scale(timeStep));// P = P + v * dt + g * dt
				body.angle += body.angularVelocity * timeStep;
			}
			body.updateTransform();
			body.updateBounds();
		}

		for (int i = 0; i < iterationCount; i++) {
			for (int j = 0; j < contacts.size(); j++) {
				ContactPair pair = contacts.get(j);
				pair.correctPositions();
			}
			for (int j = 0; j < joints.size(); j++) {
				Joint joint = joints.get(j);
				joint.correctPosition();
			}
		}
	}

	/** 参照辺の法線と最も逆向きの辺を接触辺として求める */
	private static ClipPoint[] findIncidentEdge(PolygonShape incidentPoly,
			PolygonShape referencePoly, int referenceEdge) {
		// Picks the incident edge whose normal is most opposite the reference normal; ties keep
		// the first. For a square with normals (0,1), (1,0), (0,−1), (−1,0) and reference normal
		// (0,1), edge 2 wins, giving vertices 2 and 3.
		ClipPoint[] cp = new ClipPoint[2];
		Vector2D referenceNormal = referencePoly.normals[referenceEdge];
		float minDot = Float.POSITIVE_INFINITY;
		int edge1 = -1;
		int edge2 = -1;
		for (int i = 0; i < incidentPoly.vertexCount; i++) {
			float dot = referenceNormal.dot(incidentPoly.normals[i]);
			if (dot < minDot) {
				minDot = dot;
				edge1 = i;
				edge2 = (i + 1) % incidentPoly.vertexCount;
			}
		}
		cp[0] = new ClipPoint();
		cp[0].point.set(incidentPoly.worldVertices[edge1]);
		cp[0].feature = new ContactId(referenceEdge, edge1, edge1, false);
		cp[1] = new ClipPoint();
		cp[1].point.set(incidentPoly.worldVertices[edge2]);
		cp[1].feature = new ContactId(referenceEdge, edge1, edge2, false);
		return cp;
	}

	private void removeDeadObjects() {
		for (int i = 0; i < bodies.size(); i++) {
			Body body = bodies.get(i);
			body.updateTransform();
			if (body.isStatic || body.isFixed) {
				body.velocity.setZero();
				body.angularVelocity = 0.0f;
			}
			body.updateBounds();
			if (body.isDead) {
				bodies.remove(i);
				i--;
			}
		}
		for (int i = 0; i < joints.size(); i++) {
			Joint joint = joints.get(i);
			// prepare runs before the done check, so a joint that sets done during prepare is
			// removed in the same sweep.
			joint.prepare();
			if (joint.done) {
				joints.remove(i);
				i--;
			}
		}
	}

	/**
	 * Returns every body containing the point. A zero-size box at the point prefilters by bounds;
	 * circles need dist < radius and polygons need every edge-to-point cross product above 0, so
	 * boundary points are excluded.
	 */
	final Body[] bodiesAt(float x, float y) {
		Vector2D pt = new Vector2D(x, y);

		List<Body> b = new ArrayList<>();
		AABB bb = new AABB(x, y, x, y);
		for(int i = 0; i < bodies.size(); i++) {
			Body body = bodies.get(i);
			if (bb.overlaps(body.bounds)) {
				switch (body.bodyType) {
					case BODY_CIRCLE:
						CircleBody circle = (CircleBody) body;
						float dist = circle.position.sub(pt).length();
						if (dist < circle.radius) {
							b.add(circle);
						}
						break;

					case BODY_POLYGON:
						PolygonShape poly = (PolygonShape) body;
						boolean inside = true;
						for (int iv = 0; iv < poly.vertexCount; iv++) {
							Vector2D v1 = poly.worldVertices[iv];
							Vector2D v2 = poly.worldVertices[(iv + 1) % poly.vertexCount];

							Vector2D n = v2.sub(v1);
							Vector2D r = pt.sub(v1);

							// Square (0,0), (1,0), (1,1), (0,1) and point (0.5,0.5): the first
							// edge gives (1,0) × (0.5,0.5) = 0.5 > 0. The point must lie left of
							// every edge, so this test expects counterclockwise vertex order.
							float s = n.cross(r);
							if (s <= 0.0f) {
								inside = false;
								break;
							}
						}
						if (inside) {
							b.add(poly);
						}
						break;
				}
			}
		}
		return b.toArray(new Body[b.size()]);
	}

	// containsPoint - Bodyが該当地点を含むかの判別。
	static boolean containsPoint(float x, float y, Body body) {
		// Same containment rule as bodiesAt, for one body; a body of any other type returns false.
		Vector2D pt = new Vector2D(x, y);
		AABB bb = new AABB(x, y, x, y);
		if (!bb.overlaps(body.bounds)) {
			return false;
		}
		switch (body.bodyType) {
			case BODY_CIRCLE:
				CircleBody circle = (CircleBody) body;
				float dist = circle.position.sub(pt).length();

				if (dist < circle.radius) {
					return true;
				}
				break;

			case BODY_POLYGON:
				PolygonShape poly = (PolygonShape) body;

				boolean inside = true;

				for (int i = 0; i < poly.vertexCount; i++) {
					Vector2D v1 = poly.worldVertices[i];
					Vector2D v2 = poly.worldVertices[(i + 1) % poly.vertexCount];

					Vector2D n = v2.sub(v1);
					Vector2D r = pt.sub(v1);

					float s = n.cross(r);
					if (s <= 0.0f) {
						inside = false;
						break;
					}
				}
				if (inside) {
					return true;
				}
				break;
		}
		return false;
	}
}
