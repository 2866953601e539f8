/**
 * Kinds of joint; RevoluteJoint sets JOINT_REVOLUTE and MouseJoint sets JOINT_DRAG.
 */
enum JointType {
    JOINT_REVOLUTE,
    JOINT_FIXATE,
    JOINT_DRAG,
    JOINT_NULL
}
