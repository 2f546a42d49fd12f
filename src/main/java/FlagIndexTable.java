/**
 * Constant table of seven int indices exposed as ids.
 */
interface FlagIndexTable
{
    public static final int[] ids={
        0, 1, 4, 5, 7, 8, 9};
}
