/**
 * Constant table of two int indices exposed as ids.
 */
interface PairIndexTable
{
    public static final int[] ids={
        14, 16};
}
