/**
 * Key for one contact: two indices, a feature type and a flipped flag. equals compares all four
 * fields and hashCode mixes all four with a multiplier of 31, so equal ids hash equally; clone
 * builds a new id from the same values.
 */
final class ContactId {
    int indexA ;
    int indexB ;
    int featureType ;
    boolean flipped ;
    ContactId() {
        this.indexA = this.indexB = this.featureType = 0 ;
        this.flipped = false ;
    }
    ContactId(int indexA, int indexB, int featureType, boolean flip) {
        this.indexA = indexA ;
        this.indexB = indexB ;
        this.featureType = featureType ;
        this.flipped = flip ;
    }

    @Override
    public final int hashCode() {
        int result = 7;
        result = 31 * result + indexA;
        result = 31 * result + indexB;
        result = 31 * result + featureType;
        // flipped becomes 0 when true and 1 when false; any two distinct constants would keep this
        // consistent with equals.
        result = 31 * result + (flipped ? 0 : 1);
        return result;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof ContactId)) return false;

        ContactId other = (ContactId) object;

        if (!(this.indexA == other.indexA &&
                this.indexB == other.indexB &&
                this.featureType == other.featureType &&
                this.flipped == other.flipped)) {
                return false;
            }

        return true;
    }

    @Override
    public final Object clone() {
        return new ContactId(this.indexA, this.indexB, this.featureType, this.flipped);
    }
}
