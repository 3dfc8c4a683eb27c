/*
 * Implements the tax declaration service with two entry points: one generates a declaration task,
 * the other reshapes stored declaration data for display. The generate path parses the JSON
 * request, takes a distributed lock for the organization, month, tax authority and category,
 * validates the request, and gathers tax sources for the prior periods before building the draft.
 * The query path loads the stored response model and request model, rounds decimal fields to two
 * places, and merges main-table rows that share a tax type and item. It also strips
 * "table#row#field" keys down to field names and attaches matter codes to relief rows by looking
 * up their relief codes.
 */
package kd.taxc.tcret.mservice.declare;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareRequestServiceImpl;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareCustomParamsHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcret.business.declare.DeclareServiceHelper;
import kd.taxc.tcret.business.declare.RequestValidator;
import kd.taxc.tcret.business.taxsource.HouseRentServiceHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.mservice.api.DeclareService;

import org.apache.commons.lang.StringUtils;

/**
 * 财行税申报任务服务
 */
public class DeclareServiceImpl implements DeclareService {
    /**
     * One logger is shared by all instances; both failure branches of generate log the caught
     * exception here before turning it into an error response.
     */
    private static Log logger = LogFactory.getLog(DeclareServiceImpl.class);

    /**
     * Builds the declaration request model from the JSON that getProcessedDeclareData reads out of
     * the loaded record.
     */
    private DeclareRequestService declareRequestService = new DeclareRequestServiceImpl();

    // 统一错误码为 HTTP 状态码
    public static final String BAD_REQUEST = "400";
    /**
     * Business exceptions are returned with code 400 and any other exception with 500, so callers
     * can tell input problems from runtime failures.
     */
    public static final String SERVICE_ERROR = "500";

    /**
     * Prefix for the duplicate-task lock key, which keeps these locks apart from lock names used
     * elsewhere.
     */
    private static final String CCXWS = "CCXWS_DECLARESERVICEIMPL_";

    /**
     * Always returns a serialized EngineResponse instead of throwing: success carries the
     * generated draft map, and failure carries a message and the code 400 or 500.
     */
    @Override
    public String generate(String request) {
        //成功返回响应
        EngineResponse response = EngineResponse.success(
                ResManager.loadKDString("财行税申报任务生成成功", "DeclareServiceImpl_1", "taxc-tcret-mservice"),
                null);
        // The lock key is built from the organization, the first day of the execution month, the
        // tax authority and the category. Two requests for the same month therefore contend for
        // the same lock, even when their execution days differ.
        try {
            // 解析请求参数
            DeclareRequest requestVo = SerializationUtils.fromJsonString(request, DeclareRequest.class);

            // 处理申报日期
            String startdate = DateUtils.format(DateUtils.getFirstDateOfMonth(requestVo.getExecuteTime()));
            //执行重单锁，锁定组织、申报月、税务机关、类别
            try (DLock lock = DLock.create(CCXWS
                    + requestVo.getOrgId()
                    + startdate
                    + requestVo.getTaxauthority()
                    + requestVo.getCategory())) {
                // 尝试加锁，加锁超时时间30秒
                if (lock.tryLock(30*1000L)) {
                    // Collects warnings raised during tax source gathering; the Set keeps only one
                    // copy of each repeated message.
                    Set<String> messages = new HashSet<>();

                    //检验请求参数
                    RequestValidator.validateDeclareRequest(requestVo);

                    //数据采集
                    gatherTaxSource(requestVo.getOrgId(), requestVo.getExecuteTime(), requestVo.getTaxcatetory(), requestVo.getTaxauthority(), messages);

                    //生成底稿
                    Map<String, Object> paramMap = DeclareServiceHelper.generate(requestVo);
                    // Gathering messages replace the default success text and are joined with no
                    // separator, while the response stays successful.
                    if(messages.size()>0){
                        response.setMessage(StringUtil.join(messages, ""));
                    }
                    response.setData(paramMap);
                } else {
                    // The lock was not obtained within 30 seconds, so another task with the same
                    // key is treated as running and the request fails with 400 without doing any
                    // work.
                    response = EngineResponse.failByMsgCode(
                            ResManager.loadKDString("财行税申报任务生成失败，已存在相同任务正在执行", "DeclareServiceImpl_2", "taxc-tcret-mservice"),
                            BAD_REQUEST
                    );
                }
            }

        }catch (KDBizException e)
        {
            // The lock is released by try-with-resources before control reaches this handler, so a
            // validation or business failure does not leave the key locked.
            logger.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(), BAD_REQUEST);
        }catch (Exception e) {
            logger.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(), SERVICE_ERROR);
        }

        // Serializes whichever response was set last, whether success, lock conflict, or an
        // exception.
        return SerializationUtils.toJsonString(response);
    }


    /**
     * If no usable declaration data exists, the method returns a successful result with an empty
     * map rather than an error.
     */
    @Override
    public Map<String, Object> getProcessedDeclareData(Long modelId, Long sbbId) {
        Map<String, Object> result = new HashMap<>(16);
        TaxResult taxResult = DeclareDataServiceHelper.queryDeclareData(modelId, sbbId);
        if (taxResult == null || !taxResult.isSuccess() || taxResult.getData() == null) {
            return ServiceResultUtils.returnResultHandler(true, "200", "", result);
        }
        DeclareResponseModel declareResponseModel = (DeclareResponseModel) taxResult.getData();
        // Loads the declaration record by sbbId. The helper on the next line copies its stored
        // request JSON into result under "declareRequestData", and that entry is then read back to
        // build the request model.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(sbbId, "tcvat_nsrxx");
        // 设置申报请求模型json
        DeclareCustomParamsHelper.setDeclareRequestData(object, result);
        // 获取申报请求模型
        DeclareRequestModel requestModel = declareRequestService.build((String) result.get("declareRequestData"));

        // Maps full field keys to metadata field definitions. handlePrecision uses this map to
        // decide which values are decimals.
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, declareResponseModel.getDynRowList());
        // The flat report data is copied in as is. The detail rows processed below are added
        // separately under "zbData" and "jmData".
        result.putAll(declareResponseModel.getData());
        //构造明细表返回值
        List<DynamicRowModel> dynRowList = declareResponseModel.getDynRowList();
        // With no dynamic rows, only the flat data and the request JSON are returned.
        if (CollectionUtils.isEmpty(dynRowList)) {
            return ServiceResultUtils.returnResultHandler(true, "200", "", result);
        }
        Map<String, Map<String, String>> zbMap = new HashMap<>();
        Map<String, List<Map<String, String>>> jmResult = new HashMap<>();
        for (DynamicRowModel dynamicRowModel : dynRowList) {
            List<Map<String, String>> rowList = dynamicRowModel.getRowList();
            // The merged main table is routed to setZbMapData. Every other non-empty dynamic table
            // is treated as relief detail and stored under its table prefix in jmResult.
            if ("tcret_ccxws_zb_hb#1".equals(dynamicRowModel.getDynRowNo())) {
                // 主表合并的逻辑处理
                setZbMapData(declareResponseModel, zbMap, dynamicRowModel, rowList);
            } else if (!CollectionUtils.isEmpty(rowList)) {
                // 减免明细：获取子表减免性质代码
                Set<String> jmxzdmList = new HashSet<>(16);
                // jmList holds one map per row, keyed by the bare field name taken from the third
                // part of "table#row#field".
                List<Map<String, String>> jmList = new ArrayList<>(8);
                // Set from the first part of each key, so the value from the last key seen names
                // the whole table in jmResult.
                String jmResultKey = null;
                // 遍历结果行
                for (Map<String, String> jmCol : rowList) {
                    // 精度处理
                    handlePrecision(jmCol, typeMap);
                    Map<String, String> jmListMap = new HashMap<>(8);
                    // 遍历每行的键值处理映射字段名称
                    for (Map.Entry<String, String> entry : jmCol.entrySet()) {
                        String key = entry.getKey();
                        String[] split = key.split("#");
                        jmResultKey = split[0];
                        // Stores the raw value first. For the relief code field, doSetJmInfo then
                        // overwrites this entry with only the digits and adds jmxzshowdata.
                        jmListMap.put(split[2], entry.getValue());
                        if ("jmxzdm".equals(split[2])) {
                            doSetJmInfo(jmListMap, jmxzdmList, entry.getValue());
                        }
                    }
                    jmList.add(jmListMap);
                }


                // 查询按条件查询减免性质代码名称
                DynamicObjectCollection jmObjs = QueryServiceHelper.query("tpo_taxdeduction", "number,secondcode,name", new QFilter[]{new QFilter("number", "in", jmxzdmList)});
                // A row gets swsxdm only when a deduction record matches both its numeric code and
                // its display text; rows with no match are left without that key.
                if (!CollectionUtils.isEmpty(jmObjs)) {
                    for (Map<String, String> jmCol : jmList) {
                        jmObjs.stream().filter(
                                        j -> j.getString("number").equals(jmCol.get("jmxzdm"))
                                                && j.getString("name").equals(jmCol.get("jmxzshowdata")))
                                .findFirst().ifPresent(dynamicObject ->
                                        // 填充税务事项代码
                                        jmCol.put("swsxdm", dynamicObject.getString("secondcode"))
                                );
                    }
                }
                jmResult.put(jmResultKey, jmList);
            }
        }
        // 主表数据
        List<Map<String, String>> zbList = new ArrayList<>(8);
        // 组装主表结果
        Map<String, Object> zbResult = new HashMap<>(8);
        // Precision is applied after merging, so summed amounts are rounded once. For example,
        // 10.005 plus 0.001 becomes 10.006 and then "10.01".
        for (Map<String, String> zbCol : zbMap.values()) {
            // 精度处理
            handlePrecision(zbCol, typeMap);
            // 重组主表字段名
            Map<String, String> zbListMap = new HashMap<>();
            // Drops the table and row parts of each key, so merged rows from different row numbers
            // share the same field names.
            zbCol.forEach((key, value) -> {
                String[] split = key.split("#");
                zbListMap.put(split[2], value);
            });

            zbList.add(zbListMap);
        }

        // Wrapped under the table name so the main table has the same nested shape as the relief
        // entries in jmData.
        zbResult.put("tcret_ccxws_zb_hb", zbList);
        result.put("zbData", zbResult);
        result.put("jmData", jmResult);
        return ServiceResultUtils.returnResultHandler(true, "200", "", result);
    }

    /**
     * 精度处理
     *
     * @param jmCol
     *            每行数据
     * @param typeMap
     *            字段类型映射
     */
    private void handlePrecision(Map<String, String> jmCol, Map<String, EntityField> typeMap) {
        // Changes values in place and keeps each key. Only fields whose metadata type is "Decimal"
        // are touched, looked up by the full "table#row#field" key.
        jmCol.forEach((k, v) -> {
            // 处理精度
            EntityField entityField = typeMap.get(k);
            if (entityField != null && "Decimal".equals(entityField.getFieldType())) {
                try {
                    // A blank decimal becomes "0.00" once scaled. A value that cannot be parsed is
                    // left unchanged, because the exception is caught and ignored.
                    if (StringUtil.isEmpty(v)) {
                        v = BigDecimal.ZERO.toString();
                    }
                    BigDecimal bd = new BigDecimal(v);
                    // Rounds half-up to two places, so "12.345" becomes "12.35". toPlainString
                    // avoids exponent notation such as 1E+3.
                    bd = bd.setScale(2, RoundingMode.HALF_UP);
                    jmCol.put(k, bd.toPlainString());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 拼装减免性质代码名称信息
     * 
     * @param jmListMap
     *            子表减免结果
     * @param jmxzdmList
     *            减免性质代码集合
     * @param jmxzdm
     *            减免性质代码
     */
    private void doSetJmInfo(Map<String, String> jmListMap, Set<String> jmxzdmList, String jmxzdm) {
        // A blank code leaves the raw value from the caller in place, and nothing is added to the
        // lookup set.
        if (StringUtil.isEmpty(jmxzdm)) {
            return;
        }
        // Finds the first run of digits anywhere in the value and uses it as the code. The display
        // text is whatever follows that many leading characters, so "123abc" gives jmxzdm "123"
        // and jmxzshowdata "abc".
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(jmxzdm);
        if (m.find()) {
            String dm = m.group();
            jmListMap.put("jmxzdm", dm);
            jmxzdmList.add(dm);
            jmListMap.put("jmxzshowdata", jmxzdm.substring(dm.length()));
        }
    }

    /**
     * 设置主表结果数据
     * 
     * @param declareResponseModel
     *            申报结果
     * @param zbMap
     *            主表结果
     * @param dynamicRowModel
     *            接口结果
     * @param rowList
     *            实际行数据
     */
    private void setZbMapData(DeclareResponseModel declareResponseModel, Map<String, Map<String, String>> zbMap,
                              DynamicRowModel dynamicRowModel, List<Map<String, String>> rowList) {
        // 键格式：tcret_ccxws_zb_hb#行号#字段名
        // 首行行号
        Map<String, Integer> firstKeyRowIndexMap = new HashMap<>(8);
        // 查询所属期
        DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query(
                "tcret_declare_main",
                "id, entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz",
                new QFilter[] {new QFilter("sbbid", "=", declareResponseModel.getId())});
        // Rows are grouped by tax type plus item text. The first row of each group is kept and
        // gets its period dates, and later rows only add their amounts into it.
        for (int i = 0; i < rowList.size(); i++) {
            // 行数据
            Map<String, String> rowMap = rowList.get(i);
            // 当前行
            int currentRowIndex = getCurrentRowIndex(rowMap,
                    dynamicRowModel.getStartRow().intValue(), rowList.size());
            // 税种
            String taxType = rowMap.get(getZbKey(currentRowIndex, "taxtype"));
            // Both values are read with the row index found for this row. A row whose keys are not
            // found by getCurrentRowIndex is read at index 0.
            String sm = rowMap.get(getZbKey(currentRowIndex, "sm"));
            // 首行key
            String firstKey = taxType.concat(sm);
            if (zbMap.containsKey(firstKey)) {
                // 和首行相加后放在首行
                addToFirstKeyRow(zbMap, firstKey, firstKeyRowIndexMap.get(firstKey), rowMap, currentRowIndex);
            } else {
                // 设置起止日期
                DynamicObject declareEntry = declareQueryCollection.stream().filter(
                                d -> isTaxTypeAndSmMatched(d.getString("taxtype"), taxType, sm)
                        ).findFirst().orElse(null);
                // Start and end dates are filled only when a declaration entry matches this tax
                // type and item; otherwise the row keeps whatever dates it already had.
                if (declareEntry != null) {
                    rowMap.put(getZbKey(currentRowIndex, "startdate"), declareEntry.getString("skssqq"));
                    rowMap.put(getZbKey(currentRowIndex, "enddate"), declareEntry.getString("skssqz"));
                }
                // The stored map is the row's own map, so addToFirstKeyRow later adds amounts into
                // it directly under the first row's index.
                zbMap.put(firstKey, rowMap);
                firstKeyRowIndexMap.put(firstKey, currentRowIndex);
            }
        }
    }

    /**
     * 判断税源税种与申报表中税种和税目是否匹配
     */
    private boolean isTaxTypeAndSmMatched(String taxSourceTaxType, String declareTaxType, String sm) {
        // Property tax matches the ad valorem and rent-based source types through the localized
        // item text, while urban land use tax matches on type alone.
        if ("fcscj".equals(taxSourceTaxType)
                && DeclareTaxType.FCS.getLocalTaxName().equals(declareTaxType)
                && ResManager.loadKDString("从价计征","FcsFetchDataService_2", "taxc-tcret", new Object[0]).equals(sm)) {
            return true;
        }
        if ("fcscz".equals(taxSourceTaxType)
                && DeclareTaxType.FCS.getLocalTaxName().equals(declareTaxType)
                && ResManager.loadKDString("从租计征","FcsFetchDataService_1", "taxc-tcret", new Object[0]).equals(sm)) {
            return true;
        }
        if ("cztdsys".equals(taxSourceTaxType)
                && DeclareTaxType.CZTDSYS.getLocalTaxName().equals(declareTaxType)) {
            return true;
        }

        return false;
    }

    /**
     * Searches indices from startRow to startRow+size-1 for the key carrying this row's tax type.
     * For startRow 5 and a row holding "tcret_ccxws_zb_hb#7#taxtype", it returns 7.
     */
    private int getCurrentRowIndex(Map<String, String> rowMap, int startRow, int size) {
        for (int i = 0; i < size; i++) {
            if (rowMap.containsKey(getZbKey(startRow + i, "taxtype"))) {
                return startRow + i;
            }
        }
        // No index in the scanned range matched, so the caller reads the row's fields at index 0.
        return 0;
    }

    /**
     * 当前行相加放在首row
     *
     * @param zbMap
     *            主表
     * @param key
     *            混合key
     * @param firstKeyRowIndex
     *            首行行号
     * @param rowMap
     *            当前行数据
     * @param currentRowIndex
     *            当前行
     */
    private void addToFirstKeyRow(Map<String, Map<String, String>> zbMap, String key, int firstKeyRowIndex,
                                  Map<String, String> rowMap, long currentRowIndex) {
        // Only jsyj, ynse, jmse, yjse and ybse are summed into the first row. For example, jsyj
        // 100 plus 50 becomes 150, and all other fields of the later row are dropped.
        Map<String, String> originKeyMap = zbMap.get(key);
        originKeyMap.put(getZbKey(firstKeyRowIndex, "jsyj"), BigDecimalUtil
                .addObject(originKeyMap.get(getZbKey(firstKeyRowIndex, "jsyj")), rowMap.get(getZbKey(currentRowIndex, "jsyj"))).toString());
        originKeyMap.put(getZbKey(firstKeyRowIndex, "ynse"),
                BigDecimalUtil.addObject(originKeyMap.get(getZbKey(firstKeyRowIndex, "ynse")), rowMap.get(getZbKey(currentRowIndex, "ynse"))).toString());
        originKeyMap.put(getZbKey(firstKeyRowIndex, "jmse"),
                BigDecimalUtil.addObject(originKeyMap.get(getZbKey(firstKeyRowIndex, "jmse")), rowMap.get(getZbKey(currentRowIndex, "jmse"))).toString());
        originKeyMap.put(getZbKey(firstKeyRowIndex, "yjse"),
                BigDecimalUtil.addObject(originKeyMap.get(getZbKey(firstKeyRowIndex, "yjse")), rowMap.get(getZbKey(currentRowIndex, "yjse"))).toString());
        originKeyMap.put(getZbKey(firstKeyRowIndex, "ybse"),
                BigDecimalUtil.addObject(originKeyMap.get(getZbKey(firstKeyRowIndex, "ybse")), rowMap.get(getZbKey(currentRowIndex, "ybse"))).toString());
    }

    /**
     * Builds keys such as getZbKey(3, "jsyj") -> "tcret_ccxws_zb_hb#3#jsyj", the format that
     * getProcessedDeclareData later splits on '#'.
     */
    private String getZbKey(long rowIndex, String field) {
        return "tcret_ccxws_zb_hb#" + rowIndex + "#" + field;
    }

    /**
     * 数据采集
     *
     * @param orgId
     *            组织标识
     * @param declareMonth
     *            申报月
     */
    private void gatherTaxSource(String orgId, Date declareMonth, String taxcatetory, Long taxauthority, Set<String> messages) {
        // 从租计征所属期范围为申报日期所在月份的上月1日至上月月底
        Date date = DateUtils.addMonth(declareMonth, -1);
        // The range is the whole previous month: for a March declaration it runs from 1 February
        // to the last day of February.
        Date skssqq = DateUtils.getFirstDateOfMonth(date);
        Date skssqz = DateUtils.getLastDateOfMonth1(date);
        // 是否零申报
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(orgId));
        // 许可校验
        boolean hasLicense = LicenseCheckServiceHelper.check(orgId, null, "tcret");
        // A null category gathers every source. A non-null blank category leaves this list empty,
        // so neither the property tax nor the stamp tax step runs.
        List<String> taxcatetoryList = new ArrayList<>();
        if (StringUtils.isNotBlank(taxcatetory)){
            taxcatetoryList = Arrays.stream(taxcatetory.split(",")).collect(Collectors.toList());
        }
        // 自动计提从租计征房产税
        if ((taxcatetory == null || taxcatetoryList.contains(String.valueOf(BaseTaxCategory.FCS))) && !hasLicense) {
            // Rent-based property tax is gathered only when the license check returned false.
            HouseRentServiceHelper.gatherHouseRent(orgId, DateUtils.format(skssqq), DateUtils.format(skssqz), taxauthority);
        }
        // 印花税税源采集
        // 零申报逻辑处理(零申报、非零申报)
        if (taxcatetory == null || taxcatetoryList.contains(String.valueOf(BaseTaxCategory.YHS))) {
            // Each tax period length in TAX_LIMITS gets its own period range for the declaration
            // month. A null map means no period of that length applies, and it is skipped.
            for (String taxLimit : TaxConstant.TAX_LIMITS) {
                Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declareMonth, taxLimit);
                if (skssqzMap != null) {
                    // Zero declaration takes precedence and runs regardless of the license result.
                    // Otherwise accounts are created and sources gathered only when the license
                    // check returned false.
                    if (zeroDeclare) {
                        YhsTaxSourceServiceHelper.gatherZeroDeclareTaxSource(Long.parseLong(orgId), skssqzMap.get("skssqq"),
                                skssqzMap.get("skssqz"));
                    } else if (!hasLicense) {
                        // 应税列表同步
                        YhsAccountServiceHelper.createAccount(Long.parseLong(orgId), skssqzMap.get("skssqq"), skssqzMap.get("skssqz"));
                        // Messages from stamp tax gathering are added to the shared set, and
                        // generate reports them in its response.
                        YhsTaxSourceServiceHelper.gatherTaxSource(Long.parseLong(orgId), skssqzMap.get("skssqq"),
                                skssqzMap.get("skssqz"), Lists.newArrayList(), false, messages, taxLimit);
                    }
                }
            }
        }
    }
}
