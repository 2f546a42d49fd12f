/**
 * Constant table of five int indices exposed as ids.
 */
interface IndexTable
{
    public static final int[] ids={
        7, 10, 11, 12, 13};
}
