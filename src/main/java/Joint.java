/**
 * 拘束条件の親クラス
 */
abstract class Joint {
	/** 質点A */
	Body bodyA;
	/** 質点B */
	Body bodyB;
	
	/** 錘Aの取り付け地点 */
	Vector2D anchorA;
	/** 錘Bの取り付け地点 */
	Vector2D anchorB;
	
	/** World positions of the two anchors, refreshed in every phase */
	Vector2D worldAnchorA;
		
	Vector2D worldAnchorB;
	
	/** Jointの種類 */
	JointType jointType = JointType.JOINT_NULL;
	
	/** 削除対象かどうか */
	boolean done;

	/**
	 * World calls prepare every step during cleanup, and a joint whose done is then true is
	 * removed.
	 */
	abstract void prepare();
	
	/** 前回のインパルスの適用 */
	abstract void warmStart();
	
	abstract void solve(float deltaTime);
	
	/** 位置補正 */
	abstract void correctPosition();
}
