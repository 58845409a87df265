/*
 * Validates the tiered price rows of an entry collection and, when they pass, writes them back in
 * ascending "from" order. getCheckStairPrice first copies each row into a StairEntry through
 * purStairPricesCheck, which checks the price and the quantities of each row and stops at the
 * first failure. The copies are then sorted by "from" quantity, and purStairEntrySortCheck checks
 * that the tiers follow on from each other. The result is -1, 0 or one of the numbered failure
 * codes, and getDetailMsg turns that code into a localized message.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 自定义阶梯价格相关方法
 */
public class StairPriceHelper {

    /**
     * Column keys that are read from and written to each stair price row.
     */
    private static final String STAIRQTYSTART_A = "stairqtystart_a";
    private static final String STAIRQTYEND_A = "stairqtyend_a";
    private static final String STAIRPRICE_A = "stairprice_a";
    /**
     * Resource project passed to ResManager when loading the messages.
     */
    private static final String MS_MSBD_PRICEMODEL_SRC = "mpscmm-msbd-pricemodel";


    /**
     * 阶梯录入合法性/有效性基础校验
     * <p>0-无异常</p>
     * <p>100-采购阶梯价格必须大于0。</p>
     * <p>200-采购阶梯价格不能小于最低限价。</p>
     * <p>300-采购阶梯价格不能大于最高限价。</p>
     * <p>400-采购阶梯价格同一行“阶梯数量(从)”必须小于“阶梯数量(至)”。</p>
     * <p>600-阶梯价格截止行之外的行，“阶梯数量(至)”必须录入。</p>
     * <p>700-采购阶梯价格行的“阶梯数量(从)”必须等于上一行阶梯数量(至)。</p>
     * <p>800-采购阶梯价格截止行阶梯数量(从)不能为9999999999999。</p>
     *
     * @param minPrice          最小值
     * @param maxPrice          最大值
     * @param purStairPrices    录入的阶梯信息
     */
    public static int getCheckStairPrice(BigDecimal minPrice, BigDecimal maxPrice, DynamicObjectCollection purStairPrices) {
        // Null or empty input is reported as -1 before any row is read, and getDetailMsg maps -1
        // to the at-least-one-row message.
        if (purStairPrices == null || purStairPrices.size() < 1) {
            return -1;
        }
        List<StairEntry> list = new ArrayList<>(8);
        int checkCode = purStairPricesCheck(list, purStairPrices, minPrice, maxPrice);
        // The sort runs even when a check failed, but the sorted list is used below only while the
        // code is still 0.
        list = list.stream().sorted(Comparator.comparing(StairEntry::getStairqtystart)).collect(Collectors.toList());
        //阶梯校验无异常之后的处理
        if (checkCode == 0) {
            // Whether tiers follow on can only be judged on rows sorted by "from", so this check
            // runs after the sort.
            checkCode = purStairEntrySortCheck(list);
        }
        //阶梯价格无异常 则按阶梯数量(从)从小到大重新赋值各行
        if (checkCode == 0) {
            // Each row keeps its position while its values are replaced by the sorted copy, e.g.
            // rows entered as (100–200, price 2) then (0–100, price 1) end with the 0–100 row
            // first. The sizes match because a 0 code means every row was added to list.
            for (int i = 0; i < purStairPrices.size(); i++) {
                purStairPrices.get(i).set(STAIRQTYSTART_A, list.get(i).getStairqtystart());
                purStairPrices.get(i).set(STAIRQTYEND_A, list.get(i).getStairqtyend());
                purStairPrices.get(i).set(STAIRPRICE_A, list.get(i).getStairprice());
            }
        }
        return checkCode;
    }

    /**
     * 阶梯校验
     */
    private static int purStairPricesCheck(List<StairEntry> list, DynamicObjectCollection purStairPrices, BigDecimal minPrice, BigDecimal maxPrice) {
        // seq is the 1-based row number kept on each entry.
        int seq = 1;
        //1.基础校验
        for (DynamicObject purStairPrice : purStairPrices) {
            StairEntry purStairEntry = new StairEntry();
            purStairEntry.setSeq(seq);
            BigDecimal stairPrice = purStairPrice.getBigDecimal(STAIRPRICE_A);
            //采购阶梯价格校验
            if (stairPrice == null || stairPrice.compareTo(BigDecimal.ZERO) <= 0) {
                return 100;
            }
            //最小值
            if (minPrice.compareTo(BigDecimal.ZERO) != 0 && stairPrice.compareTo(minPrice) < 0) {
                return 200;
            }
            //最大值
            if (maxPrice.compareTo(BigDecimal.ZERO) != 0 && stairPrice.compareTo(maxPrice) > 0) {
                return 300;
            }
            BigDecimal stairQtyStart = purStairPrice.getBigDecimal(STAIRQTYSTART_A);
            BigDecimal stairQtyEnd = purStairPrice.getBigDecimal(STAIRQTYEND_A);
            //阶梯数量校验
            if (stairQtyEnd.compareTo(BigDecimal.ZERO) > 0 && stairQtyStart.compareTo(stairQtyEnd) >= 0) {
                return 400;
            }
            // A row whose "from" is 9999999999999 is the highest tier, the cutoff row, in whatever
            // order the rows were entered.
            if (new BigDecimal("9999999999999").compareTo(stairQtyStart) == 0) {
                return 800;
            }

            // A row reaches the list only after passing every check, and the first failure returns
            // at once, so a nonzero result leaves list only partly filled.
            purStairEntry.setStairqtystart(stairQtyStart);
            purStairEntry.setStairqtyend(stairQtyEnd);
            purStairEntry.setStairprice(stairPrice);
            list.add(purStairEntry);
            seq++;
        }
        return 0;
    }

    /**
     * 阶梯校验-录入的通过基础校验后，再进入此处
     * <p>0-无异常</p>
     * <p>600-阶梯价格截止行之外的行，“阶梯数量(至)”必须录入。</p>
     * <p>700-采购阶梯价格行的“阶梯数量(从)”必须等于上一行阶梯数量(至)。</p>
     */
    private static int purStairEntrySortCheck(List<StairEntry> list) {
        // The last row, the one with the highest "from", is never checked here, so it is the only
        // row that may keep "to" at zero as the open-ended cutoff row.
        for (int i = 0; i < list.size() - 1; i++) {
            StairEntry stairRow = list.get(i);
            StairEntry stairNextRow = list.get(i + 1);
            int rowSeq = stairRow.getSeq();
            //阶梯数量(至)为0
            if (stairRow.getStairqtyend().compareTo(BigDecimal.ZERO) == 0) {
                return 600;
            }
            //只阶梯数量(至) 不连续
            if (stairRow.getStairqtyend().compareTo(stairNextRow.getStairqtystart()) != 0) {
                return 700;
            }
        }
        return 0;
    }

    /**
     * 根据校验结果码获取提示信息
     */
    public static String getDetailMsg(int checkCode){
        // Codes with no case, including 0 for success, fall to the default and yield an empty
        // string.
        String msgDetail = "";
        switch (checkCode){
            case -1:
                msgDetail = ResManager.loadKDString("阶梯价格分录需要至少有1行数据。", "MSBD-W-544333", MS_MSBD_PRICEMODEL_SRC, new Object[0]);
                break;
            case 100:
                msgDetail = ResManager.loadKDString("阶梯价格必须大于0。", "MSBD-W-753458", MS_MSBD_PRICEMODEL_SRC, new Object[0]);
                break;
            case 200:
                msgDetail = ResManager.loadKDString("阶梯价格不能小于最低限价。", "MSBD-W-121848", MS_MSBD_PRICEMODEL_SRC, new Object[0]);
                break;
            case 300:
                msgDetail = ResManager.loadKDString("阶梯价格不能大于最高限价。", "MSBD-W-208161", MS_MSBD_PRICEMODEL_SRC, new Object[0]);
                break;
            case 400:
                msgDetail = ResManager.loadKDString("阶梯价格同一行“阶梯数量(从)”必须小于“阶梯数量(至)”。", "MSBD-W-512424", MS_MSBD_PRICEMODEL_SRC, new Object[0]);
                break;
            case 600:
                msgDetail = ResManager.loadKDString("阶梯价格截止行之外的行，“阶梯数量(至)”必须录入。", "MSBD-W-605441", MS_MSBD_PRICEMODEL_SRC, new Object[0]);
                break;
            case 700:
                msgDetail = ResManager.loadKDString("阶梯价格行的“阶梯数量(从)”必须等于上一行的“阶梯数量(至)”。", "MSBD-W-324417", MS_MSBD_PRICEMODEL_SRC, new Object[0]);
                break;
            case 800:
                msgDetail = ResManager.loadKDString("阶梯价格截止行阶梯数量(从)不能为9999999999999。", "MSBD-W-615220", MS_MSBD_PRICEMODEL_SRC, new Object[0]);
                break;
            default:
                msgDetail = "";
        }
        return msgDetail;
    }

}
