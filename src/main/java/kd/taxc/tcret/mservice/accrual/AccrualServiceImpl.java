/*
 * Turns a JSON accrual request into an accrual worksheet and reports the result as a serialized
 * EngineResponse. The request is parsed and built into an AccrualCalcDto. The DTO is then
 * validated and generated while holding a distributed lock keyed by org, tax period start and end,
 * and category. Lock contention and business exceptions are reported with "400", and other
 * exceptions with "500". In every case the response data carries the DTO's formatted period dates.
 */
package kd.taxc.tcret.mservice.accrual;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcret.business.accrual.AccrualRequestValidator;
import kd.taxc.tcret.business.accrual.AccrualServiceHelper;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.mservice.api.AccrualService;

public class AccrualServiceImpl implements AccrualService {
    private static Log logger = LogFactory.getLog(AccrualServiceImpl.class);

    // 统一错误码为 HTTP 状态码
    public static final String BAD_REQUEST = "400";
    public static final String SERVICE_ERROR = "500";

    /**
     * Lock key prefix; the appended org, dates and category mean only requests for the same org,
     * period and category block each other.
     */
    private static final String CCXWS = "TCRET_ACCRUAL_LOCK_";


    @Override
    public String generate(String request) {
        // Starts as success and is replaced on every failure path.
        EngineResponse response = EngineResponse.success(
                ResManager.loadKDString("计提底稿任务生成成功", "AccrualServiceImpl_0", "taxc-tcret-mservice"),
                null);
        // Created before the try so the catch blocks still have a DTO to attach, even if parsing
        // or building fails first.
        AccrualCalcDto accrualCalcDto = new AccrualCalcDto();
        try {
            AccrualRequest requestVo = SerializationUtils.fromJsonString(request, AccrualRequest.class);

            // 构建计提计算参数
            accrualCalcDto = AccrualServiceHelper.buildAccrualCalcDto(requestVo);

            // 定义锁key
            try (DLock lock = DLock.create(CCXWS
                    + requestVo.getOrgId()
                    + DateUtils.format(requestVo.getSkssqq())
                    + DateUtils.format(requestVo.getSkssqz())
                    + requestVo.getCategory())) {
                // 尝试加锁，加锁超时时间30秒
                if (lock.tryLock(30*1000L)) {
                    // A KDBizException here releases the lock on leaving the try-with-resources
                    // and is reported as "400".
                    AccrualRequestValidator.validateAndSetDefault(accrualCalcDto);

                    // 生成底稿
                    AccrualServiceHelper.generate(accrualCalcDto);

                    setResponseData(response,accrualCalcDto);
                } else {
                    // Reached when the lock is not acquired within 30,000 ms.
                    response = EngineResponse.failByMsgCode(
                            ResManager.loadKDString("计提底稿任务生成失败，已存在相同任务正在执行", "AccrualServiceImpl_1", "taxc-tcret-mservice"),
                            BAD_REQUEST);
                    setResponseData(response, accrualCalcDto);
                }
            }

        } catch (KDBizException e)
        {
            logger.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(), BAD_REQUEST);
            setResponseData(response, accrualCalcDto);
        }catch (Exception e) {
            logger.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(), SERVICE_ERROR);
            setResponseData(response, accrualCalcDto);
        }

        return SerializationUtils.toJsonString(response);
    }

    /**
     * Adds period dates only when EmptyCheckUtils reports the DTO as non-empty; otherwise the
     * response keeps its data unchanged.
     */
    private void setResponseData(EngineResponse response, AccrualCalcDto accrualCalcDto) {
        // 构造返回结果
        if (EmptyCheckUtils.isNotEmpty(accrualCalcDto))
        {
            Map<String, Object> data = new HashMap<>();
            data.put("skssqq", DateUtils.format(accrualCalcDto.getSkssqq()));
            data.put("skssqz", DateUtils.format(accrualCalcDto.getSkssqz()));
            response.setData(data);
        }
    }
}
