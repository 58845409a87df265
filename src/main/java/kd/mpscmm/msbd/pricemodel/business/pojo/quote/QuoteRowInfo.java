/*
 * Reads every row of a dataset, together with its row meta, into memory so they stay readable
 * after the source dataset is closed.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 为异步日志保存的数据行：构造时从数据集的副本读出全部行，原数据集之后可以关闭
 */
public class QuoteRowInfo {

	private RowMeta rowMeta;

	private List<Row> rows = new ArrayList<>();

	public QuoteRowInfo(DataSet dataSet) {
		// Iterating a copy leaves the caller's dataset unread, and try-with-resources closes the
		// copy even if iteration throws.
		try (DataSet copy = dataSet.copy()) {
			this.rowMeta = copy.getRowMeta();
			for (Row row : copy) {
				rows.add(row);
			}
		}
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public List<Row> getRows() {
		return rows;
	}
}
