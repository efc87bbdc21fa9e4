/**
 * Holds one high score entry (name, score and level) and computes its checksum at construction.
 * The checksum is the sum of the name's bytes XOR 211, plus score and level XORed with fixed
 * constants, reduced with % 32768.
 */
class HSItem {

    String name;
    int score;
    int level;
    int chkSum;

    public int generateChkSum() {
        byte[] nameBytes = name.getBytes();

        int chkNum = 0;
        int i;
        for (i = 0; i < nameBytes.length; i++) {
            chkNum += nameBytes[i];
        }

        chkNum = chkNum ^ 211;

        {
            int secVal = 0;
            secVal ^= level;
            secVal ^= 11;
            secVal ^= score;
            secVal ^= 29;
            secVal ^= 71;

            chkNum += secVal;
        }
        chkNum %= 32768; // Keep within 32K

        return chkNum;
    }

    private int testChkSum(int values) {
        return 0;
    }

    public HSItem(String name, int score, int level) {
        this.name = name;
        this.score = score;
        this.level = level;
        this.chkSum = this.generateChkSum();
    }
}
