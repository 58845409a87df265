/*
 * String keys and fixed values for a quote parameter map, mixing upper-case group keys with
 * lower-case option keys, so lookups must use the exact case shown.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

public class QuoteParamKeyConst {

    public static final String SCHEMEGROUP = "SCHEMEGROUP";
    
    public static final String KEYRELATIONGROUP = "KEYRELATIONGROUP";

    public static final String KEYRELATION = "KEYRELATION";

    /**
     * Same text as the FILTER_MODEL_ID-style lower-case keys, but distinct from AUTO_VALUE: this
     * is a key name, while AUTO_VALUE is a value.
     */
    public static final String AUTO = "auto";

    public static final String ID_CONDITION = "id_condition";

    public static final String FILTER_MODEL = "filter_model";

    public static final String APPOINT_STRATEGY = "appoint_strategy";

    public static final String IS_RETURN_HEADER_FIELD = "is_renturn_headerfield";

    public static final String APPOINT_PRICESOURCE = "appoint_pricesource";

    public static final String APPOINT_QUOTESCENE = "appoint_quotescene";

    public static final String APPOINT_DEFAULT_PRICEPOSITION = "appoint_default_priceposition";

    public static final String APPOINT_OTHER_PRICEPOSITION = "appoint_other_priceposition";

    public static final String BATCH_SIZE = "batch_size";

    /**
     * Held as the string "1", not a number or boolean, so comparisons must use string equality.
     */
    public static final String AUTO_VALUE = "1";

    public static final String FILTER_MODEL_ID = "id";

    /**
     * Text value, not a key name.
     */
    public static final String QUOTE_ENTRY_ALL = "allentry";
    
    public static final String SCHEMELIST_ISFROM_STRATEGYF7 = "schemeList_isFrom_strategyF7";


}
