/*
 * Log node for the restoration layer that adds the restored result, typed only as Object, to the
 * source number, bill, sequence, row and description handled by QuoteLogNode.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import kd.bos.algo.Row;

/**
 *@描述 还原层日志记录的数据对象
 */
public class QuoteLogBillGroupNode extends QuoteLogNode
{

    /** 还原后的结果 */
    private Object result;

    public QuoteLogBillGroupNode(String quoteSrcNo, String quoteSrcBill, String quoteSrcSeq, Row record, String resultDesc, Object result)
    {
        super(quoteSrcNo, quoteSrcBill, quoteSrcSeq, record, resultDesc);
        this.result = result;
    }

    public Object getResult()
    {
        return result;
    }
}
