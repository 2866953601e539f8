/**
 * 2物体間の接触点と衝突応答
 */
final class ContactPair {
	Body bodyA, bodyB;
	/**
	 * False when built; World sets it true on every kept pair each step and removes pairs still
	 * true at its next sweep.
	 */
	boolean stale;
	Manifold[] points = new Manifold[2];
	int pointCount;
	float restitution;
	float friction;

	ContactPair(Body bodyA, Body bodyB) {
		this.bodyA = bodyA;
		this.bodyB = bodyB;
		// 衝突同士の反発係数・静止摩擦係数の設定
		restitution = bodyA.restitution * bodyB.restitution;
		// Both are products of the bodies' values: restitution 0.5 and 0.8 give 0.4, and a zero on
		// either body removes bounce or friction.
		friction = bodyA.friction * bodyB.friction;
	}

	/**
	 * Must run before applyImpulses and correctPositions: it fills each point's tangent, effective
	 * masses, offsets, bounce bias and local anchors from the bodies' current state. The array is
	 * stored, not copied.
	 */
	final void prepareContacts(Manifold[] points, int num) {
		this.points = points;
		pointCount = num;

		for(int i = 0; i < pointCount; i++) {
			Manifold pt = points[i];
			pt.tangent = new Vector2D(pt.normal.y, -pt.normal.x);

			pt.normalMass = computeNormalMass(bodyA, bodyB, pt.point, pt.normal);
			pt.tangentMass = computeNormalMass(bodyA, bodyB, pt.point, pt.tangent);

			// 各物体の中心からの相対位置
			pt.offsetA = pt.point.sub(bodyA.position);
			pt.offsetB = pt.point.sub(bodyB.position);

			// 二つの剛体の衝突する点の直進＋回転の影響を考慮した速度
			pt.relativeVelocity = computeRelativeVelocity(bodyA, bodyB, pt.offsetA, pt.offsetB);

			float normalResult = pt.relativeVelocity.dot(pt.normal);
			pt.velocityBias = 0.0f;

			// 接触面に向かい合う方向に質点が動く場合に反発を考慮
			if(normalResult < -1.0f) {
				// Bounce applies only past a closing speed of 1 along the normal: vn = −3 with
				// restitution 0.5 gives a bias of 1.5, while vn = −0.5 gives 0.
				pt.velocityBias = Math.max(-restitution * normalResult, 0.0f);
			}

			// ワールド座標の値を物体のローカル座標へ
			pt.localAnchorA = bodyA.transform.transposed().multiply(pt.offsetA);
			// Anchors are kept in body-local form via the transposed transform, so
			// correctPositions can rebuild world points with transform.multiply after the bodies
			// move.
			pt.localAnchorB = bodyB.transform.transposed().multiply(pt.offsetB);
		}
	}

	/**
	 * Returns 1 / (invMassA + invMassB + invInertiaA·(|rA|² − (rA·n)²) + invInertiaB·(|rB|² −
	 * (rB·n)²)). Example: both invMass 1, invInertiaA 1, rA = (0, 1), n = (1, 0), rB zero gives 1
	 * / 3.
	 */
	private static float computeNormalMass(Body bodyA, Body bodyB, Vector2D point, Vector2D normal) {
		Vector2D rA = point.sub(bodyA.position);
		Vector2D rB = point.sub(bodyB.position);

		float rnA = normal.dot(rA);// 法線ベクトルと内積
		float rnB = normal.dot(rB);

		return 1.0f / (bodyA.invMass + bodyB.invMass
				+ bodyA.invInertia * (rA.x * rA.x + rA.y * rA.y - rnA * rnA)
				+ bodyB.invInertia * (rB.x * rB.x + rB.y * rB.y - rnB * rnB));
	}

	/**
	 * Velocity of A's point minus B's: each body adds ω×r = (−ω·r.y, ω·r.x) to its linear
	 * velocity. A at rest spinning at 2 with r (1, 0), and B at rest, gives (0, 2).
	 */
	private static Vector2D computeRelativeVelocity(Body bodyA, Body bodyB, Vector2D ptA, Vector2D ptB) {
		Vector2D result = bodyA.velocity.clone();// 移動速度を取得

		result.subLocal(bodyB.velocity);// bodyAからbodyBを引く

		result.x += -bodyA.angularVelocity * ptA.y;
		result.y += bodyA.angularVelocity * ptA.x;// 角速度での移動成分を加算

		result.x -= -bodyB.angularVelocity * ptB.y;
		result.y -= bodyB.angularVelocity * ptB.x;

		return result;
	}

	/**
	 * Called iterationCount times per step. Totals are clamped and only their change is applied:
	 * normalImpulse 2 plus a new −3 clamps to 0, so −2 is applied.
	 */
	final void applyImpulses() {
		for(int i = 0; i < pointCount; i++) {
			Manifold pt = points[i];

			pt.relativeVelocity = computeRelativeVelocity(bodyA, bodyB, pt.offsetA, pt.offsetB);

			float vn = pt.normal.dot(pt.relativeVelocity);// 法線ベクトルと相関速度の内積

			// normalImpulse is kept non-negative. Only its change is applied, so contacts never pull
			// the bodies together.
			float impulse = -pt.normalMass * (vn - pt.velocityBias);// 法線軸のインパルス計算

			float impulse0 = pt.normalImpulse;// 法線軸のインパルス

			pt.normalImpulse = Math.max(impulse0 + impulse, 0.0f);// インパルス適用

			impulse = pt.normalImpulse - impulse0;// 結局インパルス自体は法線軸ベースで決まる

			Vector2D PN = pt.normal.scale(impulse);

			float vt = pt.tangent.dot(pt.relativeVelocity);// 接線ベクトルと相関速度の内積

			impulse = -pt.tangentMass * vt;

			float impulse0T = pt.tangentImpulse;// 接線軸のインパルス

			// 摩擦の上限は更新前の法線インパルスから求める
			float maxImpulseT = friction * impulse0;

			// tangentImpulse is kept within plus or minus maxImpulseT.
			pt.tangentImpulse = clamp(impulse0T + impulse, -maxImpulseT, maxImpulseT);// 接線軸の摩擦計算結果を加える

			impulse = pt.tangentImpulse - impulse0T;

			PN.x += pt.tangent.x * impulse;
			PN.y += pt.tangent.y * impulse;

			bodyA.applyImpulse(PN, pt.point);// インパルス適用
			PN.negateLocal();
			bodyB.applyImpulse(PN, pt.point);
		}
	}

	/**
	 * With the anchors coinciding and depth −0.1, adding SLOP gives −0.095, inside [−0.2, 0], so C
	 * = −0.019 and impulse = 0.019·normalMass; depth −0.5 is capped at −0.2, and anything above 0
	 * gives no push.
	 */
	final void correctPositions() {
		for(int i = 0; i < pointCount; i++) {

			Manifold pt = points[i];

			Vector2D a = bodyA.position.add(bodyA.transform.multiply(pt.localAnchorA));
			Vector2D b = bodyB.position.add(bodyB.transform.multiply(pt.localAnchorB));
			Vector2D dp = b.sub(a);

			float C = 0.2f * clamp(-normalResult(pt.normal, dp) + pt.depth + SLOP, -MAX_CORRECTION, 0.0f);
			float impulse = -pt.normalMass * C;

			float oldImpulse = pt.positionImpulse;// 位置補正の累積値
			// positionImpulse is the accumulated correction, kept non-negative and reset to zero by
			// World each step.
			pt.positionImpulse = Math.max(0.0f, pt.positionImpulse + impulse);
			impulse = pt.positionImpulse - oldImpulse;

			bodyA.applyPositionImpulse(pt.normal.scale(impulse), a);
			bodyB.applyPositionImpulse(pt.normal.scale(-impulse), b);

			bodyA.updateTransform();
			bodyB.updateTransform();
		}
	}

	private static float MAX_CORRECTION = 0.2f;
	private static float SLOP = 0.005f;

	private static float clamp(float a, float min, float max) {
		if(a > max) return max;
		if(a < min) return min;
		return a;
	}

	private static float normalResult(Vector2D normal, Vector2D dp) {
		return normal.dot(dp);
	}

	//@formatter:off
	@Override public final int hashCode() {
		final int prime = 31;
		int result = 7;
		result = prime * result + ((bodyA == null) ? 0 : bodyA.hashCode());
		result = prime * result + ((bodyB == null) ? 0 : bodyB.hashCode());
		return result;
	}
	/**
	 * Equal only for the same bodyA and bodyB instances in the same roles; World always puts the
	 * later-listed body in bodyA.
	 */
	@Override public final boolean equals(Object obj) {
		if (obj instanceof ContactPair) {
			ContactPair contact = (ContactPair) obj;
			if (contact.bodyA == bodyA && contact.bodyB == bodyB) { return true; }
		}
		return false;
	}
	//@formatter:on
}
