/**
 * Axis-aligned box held as min and max corners, with no check that min stays below max. overlaps
 * tests both axes with strict comparisons, and clone copies all four bounds into a new box.
 */
final class AABB {
    float minX, minY, maxX ,
            maxY ;
    AABB() {
        this.minX = this.minY = this.maxX = this.maxY = 0 ;
    }
    AABB(float minX, float minY, float maxX, float maxY) {
        this.set(minX, minY, maxX, maxY) ;
    }
    private AABB(AABB aabb) {
        this.set(aabb.minX, aabb.minY, aabb.maxX, aabb.maxY) ;
    }
    final void set(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
    /**
     * Touching boxes do not overlap: for [0,0,1,1] and [1,0,2,1], the test 1 < 1 fails, so the
     * result is false.
     */
    final boolean overlaps(AABB other) {
        if (this.minX < other.maxX && other.minX < this.maxX &&
                this.minY < other.maxY && other.minY < this.maxY) {
            return true;
        }
        return false;
    }
    @Override
    public final AABB clone() {
        return new AABB(this) ;
    }

    @Override
    public final String toString() {
        return "PWAABB["+minX+", "+minY+", "+maxX+", "+ maxY+"]" ;
    }
}
