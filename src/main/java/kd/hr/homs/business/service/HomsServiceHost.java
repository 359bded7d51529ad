/*
 * Command-line driver that loads one JSON data set through DataSetLoader, runs one named command
 * against the HR organisation-batch module and prints what that module returns to the given
 * stream. run resets the loader before each load, and every command then reads bills, entry rows,
 * org versions and logs through HRBaseServiceHelper queries on that data. Bad input is reported by
 * throwing IllegalArgumentException, which run turns into a single "error:" line and code 1, while
 * too few arguments give code 2. checkBill and checkEntry share loadBill, loadBillRows and
 * cacheModel to build the context the check services read; the other commands each call one helper
 * or service directly.
 */
package kd.hr.homs.business.service;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataSetLoader;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.application.impl.AdminOrgReviseLogApplicationImpl;
import kd.hr.homs.business.service.domain.repository.AdminOrgReviseLogRepository;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.orgbatch.OrgBatchBaseDataWithBuCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgBatchBillSaveHelper;
import kd.hr.homs.business.service.orgbatch.OrgBatchChgFeasibleCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgBatchDisableCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgBatchUniqueNumberCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgChgFeasibleCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgEffectDateCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgUniqueNumberCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.ParentOrgBatchCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.ParentOrgCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.strategy.AdminOrgBatchViewStrategyContext;
import kd.hr.homs.business.service.orgchart.OrgChartPolicyService;
import kd.hr.homs.business.service.orgfast.FastCoopOrgInfoCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgChgFeasibleCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgEffectDateCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgLevel4ModelCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgNameCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgNumberCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgOperateTaskCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgStructAffiliationCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastParentOrgCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.revise.EnableReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.EstablishmentDateReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.InBillChangeReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.InBillNameReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.InBillNumberReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.InBillParentCyclicReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.InBillTobeDisabledReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.InBillUpFourLayerReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.NameReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.NumberReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.ReviseDateReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.ReviseValidateData;
import kd.hr.homs.business.service.orgfast.revise.ReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.TobeDisabledReviseValidator;
import kd.hr.homs.business.service.orgfast.revise.UpFourLayerReviseValidator;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.common.model.OrgChartCheckVO;
import kd.hr.homs.common.model.OrgChartColorSchemaCallRuleEngineParamBo;

/**
 * 启动程序：承担宿主平台的那一部分（平台无法获得）。
 * 把数据集装入平台替身，构造平台表单和操作会交给服务的对象，调用本模块的类并打印结果。
 * 用法：HomsServiceHost DATASET.json COMMAND ARGS...
 */
public class HomsServiceHost {

    /**
     * Whole-bill check services keyed by the name given on the command line. LinkedHashMap keeps
     * insertion order, so when no names are given every service runs, and prints, in the order
     * registered below. The instances are static and shared by all run calls in one JVM.
     */
    private static final Map<String, IOrgBatchBillCheckService> BILL_CHECKS = new LinkedHashMap<>();
    /**
     * Single-row check services for check-entry. Names starting with "Fast" matter: checkEntry
     * refuses to run them on a row without effdt.
     */
    private static final Map<String, IOrgBatchBillCheckService> ENTRY_CHECKS = new LinkedHashMap<>();

    static {
        BILL_CHECKS.put("ParentOrgBatch", new ParentOrgBatchCheckServiceImpl());
        BILL_CHECKS.put("OrgBatchBaseDataWithBu", new OrgBatchBaseDataWithBuCheckServiceImpl());
        BILL_CHECKS.put("OrgBatchChgFeasible", new OrgBatchChgFeasibleCheckServiceImpl());
        BILL_CHECKS.put("OrgBatchDisable", new OrgBatchDisableCheckServiceImpl());
        BILL_CHECKS.put("OrgBatchUniqueNumber", new OrgBatchUniqueNumberCheckServiceImpl());
        ENTRY_CHECKS.put("OrgEffectDate", new OrgEffectDateCheckServiceImpl());
        ENTRY_CHECKS.put("OrgUniqueNumber", new OrgUniqueNumberCheckServiceImpl());
        ENTRY_CHECKS.put("ParentOrgCheck", new ParentOrgCheckServiceImpl());
        ENTRY_CHECKS.put("OrgChgFeasible", new OrgChgFeasibleCheckServiceImpl());
        ENTRY_CHECKS.put("FastCoopOrgInfo", new FastCoopOrgInfoCheckServiceImpl());
        ENTRY_CHECKS.put("FastOrgChgFeasible", new FastOrgChgFeasibleCheckServiceImpl());
        ENTRY_CHECKS.put("FastOrgEffectDate", new FastOrgEffectDateCheckServiceImpl());
        ENTRY_CHECKS.put("FastOrgLevel4Model", new FastOrgLevel4ModelCheckServiceImpl());
        ENTRY_CHECKS.put("FastOrgName", new FastOrgNameCheckServiceImpl());
        ENTRY_CHECKS.put("FastOrgNumber", new FastOrgNumberCheckServiceImpl());
        ENTRY_CHECKS.put("FastOrgOperateTask", new FastOrgOperateTaskCheckServiceImpl());
        ENTRY_CHECKS.put("FastOrgStructAffiliation", new FastOrgStructAffiliationCheckServiceImpl());
        ENTRY_CHECKS.put("FastParentOrg", new FastParentOrgCheckServiceImpl());
    }

    /**
     * Exit is called only for a nonzero code, so a successful run just returns from main.
     */
    public static void main(String[] args) throws Exception {
        int code = run(args, System.out);
        if (code != 0) {
            System.exit(code);
        }
    }

    /**
     * 装入数据集并执行一条命令；输入有误时打印一行错误并返回非零
     */
    public static int run(String[] args, PrintStream out) throws Exception {
        // Command and data-set path are both required; this usage error returns 2 before any file
        // is read, distinct from the 1 returned for bad input later.
        if (args.length < 2) {
            out.println("error: usage: HomsServiceHost DATASET.json COMMAND ARGS...");
            return 2;
        }
        // Arguments after the command; for "d.json check B1 X" this is ["B1", "X"], which the
        // command handlers index from 0.
        String[] rest = Arrays.copyOfRange(args, 2, args.length);
        try {
            // Checked before the reset, so a missing file throws while the previously loaded data
            // is still in the loader.
            if (!Files.isRegularFile(Paths.get(args[0]))) {
                throw new IllegalArgumentException("no data set " + args[0]);
            }
            // Reset before loading so records from an earlier run call in the same JVM do not mix
            // with this data set.
            DataSetLoader.reset();
            DataSetLoader.load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
            // need only guarantees a minimum count; any further arguments are read by the command
            // itself, e.g. optional service names.
            switch (args[1]) {
                case "check":
                    checkBill(need(rest, 1), out);
                    break;
                case "check-entry":
                    checkEntry(need(rest, 2), out);
                    break;
                case "entry-keys":
                    entryKeys(rest, out);
                    break;
                case "save":
                    save(need(rest, 1), out);
                    break;
                case "numbers":
                    numbers(need(rest, 1), out);
                    break;
                case "revise":
                    revise(need(rest, 1), out);
                    break;
                case "chart":
                    chart(need(rest, 2), out);
                    break;
                case "view":
                    view(need(rest, 1), out);
                    break;
                case "revise-log":
                    reviseLog(rest, out);
                    break;
                case "revise-log-open":
                    reviseLogOpen(rest, out);
                    break;
                case "policy":
                    policy(need(rest, 2), out);
                    break;
                default:
                    throw new IllegalArgumentException("unknown command " + args[1]);
            }
        } catch (IllegalArgumentException e) {
            out.println("error: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * Checks the length only and hands back the same array so it can be passed inline to the
     * command.
     */
    private static String[] need(String[] args, int count) {
        if (args.length < count) {
            throw new IllegalArgumentException("missing arguments");
        }
        return args;
    }

    /**
     * LinkedHashSet drops repeats but keeps first-seen order: arguments "5 7 5" from index 0 give
     * {5, 7}. An empty result is an input error, so every caller gets at least one id.
     */
    private static Set<Long> ids(String[] args, int from) {
        Set<Long> ids = new LinkedHashSet<>();
        for (int i = from; i < args.length; i++) {
            ids.add(id(args[i]));
        }
        if (ids.isEmpty()) {
            throw new IllegalArgumentException("no ids given");
        }
        return ids;
    }

    /**
     * Wraps the parse failure so run prints it as an input error instead of letting
     * NumberFormatException escape.
     */
    private static long id(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not an id: " + text);
        }
    }

    /**
     * Looks the bill up by billno and treats a null result as an unknown bill number.
     */
    static DynamicObject loadBill(String billNo) {
        DynamicObject bill = new HRBaseServiceHelper("homs_orgbatchchgbill").loadDynamicObject(new QFilter("billno", "=", billNo));
        if (bill == null) {
            throw new IllegalArgumentException("unknown bill " + billNo);
        }
        return bill;
    }

    /**
     * All homs_batchorgentity rows whose billid matches; an empty array is returned as is, not
     * treated as an error.
     */
    static DynamicObject[] loadBillRows(long billId) {
        return new HRBaseServiceHelper("homs_batchorgentity").loadDynamicObjectArray(new QFilter[]{new QFilter("billid", "=", billId)});
    }

    /**
     * With no names the full registry map itself is returned. Otherwise the named services are
     * taken in the order given, a repeated name keeping its first position, and an unknown name
     * fails before any check has run.
     */
    private static Map<String, IOrgBatchBillCheckService> pick(Map<String, IOrgBatchBillCheckService> all, String[] names) {
        if (names.length == 0) {
            return all;
        }
        Map<String, IOrgBatchBillCheckService> picked = new LinkedHashMap<>();
        for (String name : names) {
            if (!all.containsKey(name)) {
                throw new IllegalArgumentException("unknown service " + name + ", one of " + all.keySet());
            }
            picked.put(name, all.get(name));
        }
        return picked;
    }

    /**
     * One line per bean, prefixed with the service name; a service that returns no beans prints
     * nothing.
     */
    private static void print(String service, List<CalibratorBean> beans, PrintStream out) {
        beans.forEach(bean -> out.println(service + ": " + bean.getMessage()));
    }

    /**
     * check BILLNO [SERVICE...]：整单校验。校验对象的 add/parent/info/disable 分录是本单的 homs_batchorgentity 行，
     * merge/split 分录及表头取自页面单据
     */
    private static void checkBill(String[] args, PrintStream out) {
        // This object goes into the cache model as the original bill and is the source of the bill
        // id.
        DynamicObject bill = loadBill(args[0]);
        DynamicObject[] rows = loadBillRows(bill.getLong("id"));
        // A second load supplies the object whose four entries are overwritten below, keeping
        // those edits off the object passed to cacheModel.
        DynamicObject target = loadBill(args[0]);
        // Only these four entries are rebuilt from rows; the comment above notes the merge and
        // split entries stay as loaded.
        for (EntryEntityEnum entry : Arrays.asList(EntryEntityEnum.addEntry, EntryEntityEnum.parentEntry,
                EntryEntityEnum.infoEntry, EntryEntityEnum.disableEntry)) {
            DynamicObjectCollection coll = new DynamicObjectCollection();
            // A row lands in an entry only when its changetype id equals that entry's change type
            // id, so rows of other types appear in none of the four.
            Arrays.stream(rows).filter(row -> row.getLong("changetype.id") == entry.getChangeTypeId()).forEach(coll::add);
            // Replaces whatever collection the loaded bill held under this key.
            target.set(entry.getEntryKey(), coll);
        }
        OrgBatchCheckCacheModel cacheModel = cacheModel(bill, rows);
        // Each selected service checks the same rebuilt target with the same cache model, in pick
        // order.
        for (Map.Entry<String, IOrgBatchBillCheckService> service : pick(BILL_CHECKS, Arrays.copyOfRange(args, 1, args.length)).entrySet()) {
            print(service.getKey(), service.getValue().check(target, cacheModel), out);
        }
    }

    /**
     * check-entry BILLNO ADMINORGID [SERVICE...]：单行校验
     */
    private static void checkEntry(String[] args, PrintStream out) {
        DynamicObject bill = loadBill(args[0]);
        DynamicObject[] rows = loadBillRows(bill.getLong("id"));
        long adminOrgId = id(args[1]);
        // If several rows share the org id, only the first in load order is checked.
        DynamicObject row = Arrays.stream(rows).filter(r -> r.getLong("adminorg.id") == adminOrgId).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("bill " + args[0] + " has no row for org " + adminOrgId));
        OrgBatchCheckCacheModel cacheModel = cacheModel(bill, rows);
        // Sets the change type of the first enum value whose id matches the row's; with no match
        // the cache model's change type is left unset.
        Arrays.stream(EntryEntityEnum.values()).filter(e -> e.getChangeTypeId() == row.getLong("changetype.id"))
                .findFirst().ifPresent(e -> cacheModel.setChangeType(e.getChangeType()));
        Map<String, IOrgBatchBillCheckService> services = pick(ENTRY_CHECKS, Arrays.copyOfRange(args, 2, args.length));
        // Fails before any check runs when a Fast* service is selected and the row lacks effdt;
        // with only non-Fast services a row without effdt is still checked.
        if (row.getDate("effdt") == null && services.keySet().stream().anyMatch(name -> name.startsWith("Fast"))) {
            throw new IllegalArgumentException("row of org " + adminOrgId + " in bill " + args[0] + " has no effdt (the Fast* checks need it)");
        }
        for (Map.Entry<String, IOrgBatchBillCheckService> service : services.entrySet()) {
            // Each service gets the single row, not the bill, together with the shared cache
            // model.
            print(service.getKey(), service.getValue().check(row, cacheModel), out);
        }
    }

    /**
     * 校验缓存：本单各行、在途单据各行、本单停用/待停用组织、调整上级的组织、运行中的组织任务
     */
    static OrgBatchCheckCacheModel cacheModel(DynamicObject bill, DynamicObject[] rows) {
        // Builds the context the check services read: this bill's rows split into enabled and
        // disabled groups, other bills' rows, the effect date and parent-change org ids.
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        Long billId = bill.getLong("id");
        List<OrgBatchCheckDto> own = new ArrayList<>();
        Map<Long, String> disabled = new HashMap<>();
        Map<Long, String> tobeDisabled = new HashMap<>();
        DynamicObjectCollection currentOrgColl = new DynamicObjectCollection();
        // Every row goes into currentOrgColl regardless of type; disable rows go only into the
        // disabled map, every other type becomes a DTO in the own list.
        for (DynamicObject row : rows) {
            currentOrgColl.add(row);
            long changeTypeId = row.getLong("changetype.id");
            if (changeTypeId == EntryEntityEnum.disableEntry.getChangeTypeId()) {
                // Keyed by org id, so a repeated org keeps the name from the last row read.
                disabled.put(row.getLong("adminorg.id"), row.getString("name"));
            } else {
                own.add(OrgBatchBillCheckHelper.toBillOrgDto(row, bill));
            }
            // Checked for every row independently of change type, so a disable row flagged this
            // way appears in both maps.
            if (row.getBoolean("tobedisableflag")) {
                tobeDisabled.put(row.getLong("adminorg.id"), row.getString("name"));
            }
        }
        cacheModel.setOwnEnableOrgList(own);
        // Rows of all bills as returned by the helper, set alongside this bill's id so checks can
        // tell them apart.
        cacheModel.setBillOrgList(OrgBatchBillCheckHelper.queryBillOrgList());
        cacheModel.setCurrentBillId(billId);
        cacheModel.setOriginalDynamicObject(bill);
        cacheModel.setOwnDisableOrgIdMap(disabled);
        cacheModel.setOwnTobeDisableOrgIMap(tobeDisabled);
        // Taken from the bill header, not from any row's effdt.
        cacheModel.setEffectDate(bill.getDate("effdt"));
        // Collects adminorgboid of parent-change rows; being a Set, repeated boids count once.
        cacheModel.setParentEntryIds(Arrays.stream(rows)
                .filter(row -> row.getLong("changetype.id") == EntryEntityEnum.parentEntry.getChangeTypeId())
                .map(row -> row.getLong("adminorgboid")).collect(Collectors.toSet()));
        cacheModel.setCurrentOrgColl(currentOrgColl);
        // Operate tasks whose taskstatus equals "1", read fresh from the data set on each call.
        cacheModel.setOperateTaskArr(new HRBaseServiceHelper("haos_orgoperatetask")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("taskstatus", "=", "1")}));
        return cacheModel;
    }

    /**
     * entry-keys [CHANGETYPEID]：分录标识（含扩展）；给出变动类型时打印其分录标识、前缀和名称
     */
    private static void entryKeys(String[] args, PrintStream out) {
        // With no change type given, every entry key including extensions is printed, one per
        // line.
        if (args.length == 0) {
            EntryEntityEnum.getEntryKeysWithExt().forEach(out::println);
            return;
        }
        // An empty key from the lookup means the change type is not known to EntryEntityEnum.
        String entryKey = EntryEntityEnum.getEntryKeyByChangeTypeIdWithExt(id(args[0]));
        if (HRStringUtils.isEmpty(entryKey)) {
            throw new IllegalArgumentException("unknown change type " + args[0]);
        }
        String prefix = EntryEntityEnum.getPrefixByEntryKey(entryKey);
        // The prefix minus its last character is used as the change type; for a prefix "add_" the
        // name of "add" is looked up. A null prefix prints "null" for both prefix and name.
        String name = prefix == null ? null : EntryEntityEnum.getEntryNameByChangeType(prefix.substring(0, prefix.length() - 1));
        out.println(entryKey + " " + prefix + " " + name);
    }

    /**
     * revise ORGVERSIONID [field=value...]：载入 haos_adminorgdetail 版本，套用修订值，构造修订数据并运行全部修订校验器。
     * 引用字段给 id（parentorg 给上级的 boid），日期为 yyyy-MM-dd，多语言文本改 zh_CN
     */
    private static void revise(String[] args, PrintStream out) {
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        long versionId = id(args[0]);
        QFilter[] byId = new QFilter[]{new QFilter("id", "=", versionId)};
        // fromDb[0] stays unedited and serves as the baseline that change detection and validators
        // compare against.
        DynamicObject[] fromDb = detailHelper.loadDynamicObjectArray(byId);
        if (fromDb.length == 0) {
            throw new IllegalArgumentException("unknown org version " + versionId);
        }
        // A second load gives the object that receives the edits, separate from the baseline read
        // above.
        DynamicObject revised = detailHelper.loadDynamicObjectArray(byId)[0];
        for (String edit : Arrays.copyOfRange(args, 1, args.length)) {
            int eq = edit.indexOf('=');
            // A name needs at least one character before '='; "=x" or a bare "name" is rejected
            // below, while "name=" sets an empty value.
            String field = eq > 0 ? edit.substring(0, eq) : edit;
            IDataEntityProperty prop = revised.getDataEntityType().getProperty(field);
            if (eq <= 0 || prop == null) {
                throw new IllegalArgumentException("expected field=value with a field of haos_adminorgdetail: " + edit);
            }
            String value = edit.substring(eq + 1);
            // Reference fields take an id, the referenced record is loaded from the property's
            // base entity and the whole object is set, so an unknown id fails here.
            if (prop instanceof BasedataProp) {
                DynamicObject[] refs = new HRBaseServiceHelper(((BasedataProp) prop).getBaseEntityId())
                        .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", id(value))});
                if (refs.length == 0) {
                    throw new IllegalArgumentException("unknown " + ((BasedataProp) prop).getBaseEntityId() + " id " + value);
                }
                revised.set(field, refs[0]);
            } else if (prop instanceof DateProp) {
                // Non-lenient parsing rejects days or months out of range instead of rolling them
                // into the next month.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                format.setLenient(false);
                try {
                    revised.set(field, format.parse(value));
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a date: " + value);
                }
            } else if (prop instanceof MuliLangTextProp) {
                // Only the zh_CN value is replaced; other languages of the field keep what was
                // loaded.
                revised.getLocaleString(field).put("zh_CN", value);
            } else {
                // Any other property type receives the raw string without conversion.
                revised.set(field, value);
            }
        }
        ReviseValidateData data = new ReviseValidateData();
        data.setNeedRevisedHisOrg(revised);
        data.setHisDynamicObjectFromDb(fromDb[0]);
        Date establishmentDate = revised.getDate("establishmentdate");
        // Changed means baseline and revised dates differ; both null counts as unchanged.
        data.setEstablishmentDateChanged(!Objects.equals(fromDb[0].getDate("establishmentdate"), establishmentDate));
        long boid = revised.getLong("boid");
        // 在用的版本：当前行（id 为 boid）的 sourcevid 指向它
        DynamicObject currentRow = detailHelper.queryOne("sourcevid", boid);
        // The version counts as current when its own flag is "1" or when the current row's
        // sourcevid points at this version id; a missing current row leaves only the flag test.
        data.setCurrentVersion("1".equals(revised.getString("iscurrentversion"))
                || (currentRow != null && currentRow.getLong("sourcevid") == versionId));
        data.setCheckDtoList(OrgBatchBillCheckHelper.queryBillOrgList());
        data.setAdminOrgTypeNameMap(OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(revised.getLong("org.id")));
        // 成立日期改动时，修订期间从成立日期开始
        Date start = data.isEstablishmentDateChanged() && establishmentDate != null ? establishmentDate : revised.getDate("bsed");
        // Overlap search: other orgs (different boid), non-current versions, effective data
        // status, enabled, whose bsed..bsled period intersects start..revised bsled, using the
        // usual test start1 <= end2 and end1 >= start2.
        QFilter overLapFilter = new QFilter("boid", "<>", boid);
        overLapFilter.and(new QFilter("iscurrentversion", "=", "0"));
        overLapFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        overLapFilter.and(new QFilter("enable", "=", "1"));
        overLapFilter.and(new QFilter("bsed", "<=", revised.getDate("bsled")));
        overLapFilter.and(new QFilter("bsled", ">=", start));
        data.setOverLapAdminArray(detailHelper.loadDynamicObjectArray(new QFilter[]{overLapFilter}));
        // UpFourLayer 与 InBillUpFourLayer 的默认构造已把 DownFourLayer / InBillDownFourLayer 链在其后
        List<ReviseValidator> validators = Arrays.asList(new EnableReviseValidator(), new EstablishmentDateReviseValidator(),
                new ReviseDateReviseValidator(), new NameReviseValidator(), new NumberReviseValidator(),
                new TobeDisabledReviseValidator(), new UpFourLayerReviseValidator(), new InBillChangeReviseValidator(),
                new InBillNameReviseValidator(), new InBillNumberReviseValidator(), new InBillParentCyclicReviseValidator(),
                new InBillTobeDisabledReviseValidator(), new InBillUpFourLayerReviseValidator());
        // Every validator runs on the same data and adds its beans to it; this list order is the
        // order of the printed messages.
        for (ReviseValidator validator : validators) {
            validator.validate(data);
        }
        // Messages are printed without a validator prefix, unlike the check commands.
        data.getCalibratorBeans().forEach(bean -> out.println(bean.getMessage()));
    }

    /**
     * chart disable|parent|info|split BILLNO ORGID... [origin=ID]（仅 split）；chart pending|names ORGID...
     */
    private static void chart(String[] args, PrintStream out) {
        // pending and names need only org ids, no bill, so they are handled before any bill is
        // loaded.
        if ("pending".equals(args[0])) {
            for (DynamicObject row : AdminOrgBatchChartHelper.queryBillOrg(ids(args, 1))) {
                out.println("bill=" + row.getLong("billid") + " org=" + row.getLong("adminorg.id") + " "
                        + row.getString("adminorg.name") + " changetype=" + row.getString("changetype.name"));
            }
            return;
        }
        if ("names".equals(args[0])) {
            // Passed as an out-parameter; the helper sets whether the given orgs include the root.
            AtomicBoolean isRoot = new AtomicBoolean(false);
            AdminOrgBatchChartHelper.queryAdminOrgByOrgIdSet(ids(args, 1), isRoot).forEach((id, name) -> out.println(id + " " + name));
            out.println("root=" + isRoot.get());
            return;
        }
        Long splitOriginId = null;
        // origin= is recognised only as the last argument of split with a bill number present:
        // "split B1 5 6 origin=9" gives origin 9 and orgs {5, 6}.
        if ("split".equals(args[0]) && args.length > 2 && args[args.length - 1].startsWith("origin=")) {
            splitOriginId = id(args[args.length - 1].substring("origin=".length()));
            // Dropped so ids does not try to parse "origin=9" as an org id.
            args = Arrays.copyOf(args, args.length - 1);
        }
        DynamicObject bill = loadBill(args[1]);
        Set<Long> orgIds = ids(args, 2);
        // 图上的组织：已有的行政组织；停用还可选本单新设的组织
        Set<Long> known = new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalCollection("id",
                new QFilter[]{new QFilter("id", "in", orgIds)}).stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // For disable, orgs created by this bill's add entry are accepted too, even though no
        // version for them exists yet.
        if ("disable".equals(args[0])) {
            bill.getDynamicObjectCollection("entryentity_add").forEach(add -> known.add(add.getLong("add_adminorg")));
        }
        // The first unknown id in argument order stops the command before any chart check runs.
        orgIds.stream().filter(orgId -> !known.contains(orgId)).findFirst().ifPresent(orgId -> {
            throw new IllegalArgumentException("unknown org " + orgId);
        });
        List<String> lines = new ArrayList<>();
        // disable, parent and info each yield one line; split can yield several.
        switch (args[0]) {
            case "disable":
                lines.add(AdminOrgBatchChartHelper.checkDisableOrg(orgIds, bill));
                break;
            case "parent":
                lines.add(AdminOrgBatchChartHelper.checkParentOrg(orgIds, bill));
                break;
            case "info":
                lines.add(AdminOrgBatchChartHelper.checkInfoOrg(orgIds, bill));
                break;
            case "split":
                List<OrgChartCheckVO> orgs = new ArrayList<>();
                // Builds one view object per org version found, carrying id, name and the enable
                // flag as a string.
                for (DynamicObject dy : new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalCollection("id,name,enable",
                        new QFilter[]{new QFilter("id", "in", orgIds)})) {
                    OrgChartCheckVO vo = new OrgChartCheckVO();
                    vo.setOrgId(dy.getLong("id"));
                    vo.setOrgName(dy.getString("name"));
                    vo.setEnable(dy.getString("enable"));
                    orgs.add(vo);
                }
                lines.addAll(AdminOrgBatchChartHelper.checkSplitOrg(bill, orgs, splitOriginId));
                break;
            default:
                throw new IllegalArgumentException("unknown chart check " + args[0]);
        }
        // A null result means that check had nothing to report; if nothing remains the output is
        // "OK".
        lines.removeIf(Objects::isNull);
        out.println(lines.isEmpty() ? "OK" : String.join(System.lineSeparator(), lines));
    }

    /**
     * view STATUS [appId=.. formId=.. parentPageId=.. tasktype=.. isEdit=..]：按审核状态处理单据界面
     */
    private static void view(String[] args, PrintStream out) {
        // Options are key=value after the status; a key given twice keeps its last value and a
        // missing or leading '=' is rejected.
        Map<String, String> opts = new HashMap<>();
        for (String opt : Arrays.copyOfRange(args, 1, args.length)) {
            int eq = opt.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("expected key=value: " + opt);
            }
            opts.put(opt.substring(0, eq), opt.substring(eq + 1));
        }
        BillView view = new BillView();
        FormShowParameter showParameter = view.getFormShowParameter();
        showParameter.setAppId(opts.get("appId"));
        // Defaults to the batch change bill form when formId is not given; appId and parentPageId
        // stay null if absent.
        showParameter.setFormId(opts.getOrDefault("formId", "homs_orgbatchchgbill"));
        showParameter.setParentPageId(opts.get("parentPageId"));
        // isEdit is passed on as a custom parameter only when supplied, so absence differs from an
        // empty value.
        if (opts.containsKey("isEdit")) {
            showParameter.setCustomParam("isEdit", opts.get("isEdit"));
        }
        // A parent view is built only when a parent page id is given, and gets a tasktype
        // page-cache entry only when that option is present.
        if (opts.get("parentPageId") != null) {
            // 打开单据的流程页面，页面缓存中有任务类型
            BillView parent = new BillView();
            if (opts.containsKey("tasktype")) {
                parent.getPageCache().put("tasktype", opts.get("tasktype"));
            }
            parent.setPageId(opts.get("parentPageId"));
        }
        // The strategy picked by the status changes visibility, locks and bill status on the view;
        // the lines below print that result.
        AdminOrgBatchViewStrategyContext.handleViewElementByAuditStatus(args[0], view);
        // TreeMap sorts control keys so the visible and hidden lists come out in a stable order.
        Map<String, Boolean> visibility = new TreeMap<>(view.getVisibility());
        out.println("billstatus=" + view.getBillStatus());
        out.println("visible=" + visibility.keySet().stream().filter(visibility::get).collect(Collectors.joining(",")));
        out.println("hidden=" + visibility.keySet().stream().filter(k -> !visibility.get(k)).collect(Collectors.joining(",")));
        // A control counts as unlocked when its metadata "l" equals 0; comparing from
        // Integer.valueOf(0) handles a missing or null value as locked.
        out.println("unlocked=" + view.getControlMetadata().entrySet().stream().filter(e -> Integer.valueOf(0).equals(e.getValue().get("l")))
                .map(Map.Entry::getKey).sorted().collect(Collectors.joining(",")));
        // Asks the strategy context separately whether the bill is editable for this status and
        // view.
        out.println("isEdit=" + AdminOrgBatchViewStrategyContext.isEdit(args[0], view));
    }

    /**
     * revise-log LOGID...：修订日志列表页（每条修订明细一行）的日志内容
     */
    private static void reviseLog(String[] args, PrintStream out) {
        // Builds list-page rows, one per detail entry, each carrying the log id and the detail id
        // as the list page would.
        DynamicObjectCollection pageData = new DynamicObjectCollection();
        for (DynamicObject log : AdminOrgReviseLogRepository.getInstance().loadLogInfoById(ids(args, 0))) {
            for (DynamicObject detail : log.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = new DynamicObject(log.getDynamicObjectType());
                row.set("id", log.getLong("id"));
                row.set("entryentity.id", detail.getLong("id"));
                pageData.add(row);
            }
        }
        // Fails when no log matches the ids or the matching logs have no detail entries.
        if (pageData.isEmpty()) {
            throw new IllegalArgumentException("no revise log found");
        }
        // Content is keyed by detail entry id, matching the entryentity.id set on each page row.
        Map<Long, String> content = new AdminOrgReviseLogApplicationImpl().getLogContent(pageData);
        // Rows without content are skipped; others print as "logId/detailId content".
        pageData.stream().filter(row -> content.containsKey(row.getLong("entryentity.id")))
                .forEach(row -> out.println(row.getLong("id") + "/" + row.getLong("entryentity.id") + " " + content.get(row.getLong("entryentity.id"))));
    }

    /**
     * revise-log-open [ORGID...]：在新页签打开修订日志列表，不给组织时不带参数
     */
    private static void reviseLogOpen(String[] args, PrintStream out) {
        BillView view = new BillView();
        // Without org ids an empty set is passed, so the list opens with no org parameter.
        new AdminOrgReviseLogApplicationImpl().openLogList(view, args.length == 0 ? new LinkedHashSet<>() : ids(args, 0));
        for (FormShowParameter shown : view.getShownForms()) {
            // Each shown form is cast to ListShowParameter to read its bill form id; custom
            // parameters are sorted by key for stable output.
            out.println("form=" + ((ListShowParameter) shown).getBillFormId() + " showType=" + shown.getOpenStyle().getShowType()
                    + " params=" + new TreeMap<>(shown.getCustomParams()));
        }
    }

    /**
     * policy add CONDITION | policy delete ID | policy match SERIAL:field=value,...
     */
    private static void policy(String[] args, PrintStream out) {
        // need(rest, 2) in run guarantees args[1] exists for add and delete; match may use further
        // arguments.
        OrgChartPolicyService service = new OrgChartPolicyService();
        switch (args[0]) {
            case "add":
                // Prints whatever addPolicy returns for the given condition text.
                out.println("policy=" + service.addPolicy(args[1]));
                return;
            case "delete":
                long policyId = id(args[1]);
                service.delPolicy(policyId);
                out.println("deleted=" + policyId);
                return;
            case "match":
                List<OrgChartColorSchemaCallRuleEngineParamBo> inputs = new ArrayList<>();
                // Each input "SERIAL:field=value,..." becomes one parameter object: "s1:a=1,b=2"
                // gives serial "s1" with fields {a=1, b=2}, values kept as strings.
                for (String input : Arrays.copyOfRange(args, 1, args.length)) {
                    int colon = input.indexOf(':');
                    if (colon <= 0) {
                        throw new IllegalArgumentException("expected SERIAL:field=value,... : " + input);
                    }
                    Map<String, Object> fields = new LinkedHashMap<>();
                    for (String pair : input.substring(colon + 1).split(",")) {
                        int eq = pair.indexOf('=');
                        // Pairs without '=' or with an empty field name are dropped silently
                        // rather than rejected.
                        if (eq > 0) {
                            fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                        }
                    }
                    inputs.add(new OrgChartColorSchemaCallRuleEngineParamBo(input.substring(0, colon), fields));
                }
                // Prints the matched results joined by commas; no match prints "matched=" alone.
                out.println("matched=" + String.join(",", service.batchCallRuleEngine(inputs)));
                return;
            default:
                throw new IllegalArgumentException("usage: policy add CONDITION | policy delete ID | policy match SERIAL:field=value,...");
        }
    }

    /**
     * save BILLNO：保存页面单据，打印本单的 homs_batchorgentity 行（"*" 新增或有变化，"-" 已删除）
     */
    private static void save(String[] args, PrintStream out) {
        // Rows are rendered to lines before and after saving so the change can be shown per row
        // id.
        DynamicObject bill = loadBill(args[0]);
        Map<Long, String> before = billRowLines(bill.getLong("id"));
        OrgBatchBillSaveHelper.getInstance().orgBatchBillSave(bill);
        Map<Long, String> after = billRowLines(bill.getLong("id"));
        // Rows in after-save order, marked "* " when new or when their line differs from before,
        // otherwise indented by two spaces.
        after.forEach((id, line) -> out.println((line.equals(before.get(id)) ? "  " : "* ") + line));
        // Rows present before the save but absent after are listed as deleted by id.
        before.keySet().stream().filter(id -> !after.containsKey(id)).forEach(id -> out.println("- id=" + id));
    }

    /**
     * One line per row keyed by row id, in load order; cooperation entries are written as type
     * id:team id pairs joined by commas.
     */
    private static Map<Long, String> billRowLines(long billId) {
        Map<Long, String> lines = new LinkedHashMap<>();
        for (DynamicObject row : loadBillRows(billId)) {
            String coop = row.getDynamicObjectCollection("cooprelentryentity").stream()
                    .map(c -> c.getLong("coopreltyp.id") + ":" + c.getLong("cooporgteam.id")).collect(Collectors.joining(","));
            lines.put(row.getLong("id"), "id=" + row.getLong("id") + " changetype=" + row.getString("changetype.name")
                    + " adminorg=" + row.getLong("adminorg.id") + " boid=" + row.getLong("adminorgboid")
                    + " number=" + row.getString("number") + " name=" + row.getString("name")
                    + " parentorg=" + row.getLong("parentorg.id") + " seq=" + row.getInt("sequence")
                    + " tobedisable=" + row.getBoolean("tobedisableflag") + " address=" + row.getString("detailaddress")
                    + " merge=" + row.getLong("beforemergeorgid") + ">" + row.getLong("aftermergeorgid")
                    + " split=" + row.getLong("beforesplitorgid") + ">" + row.getLong("aftersplitorgid")
                    + " coop=[" + coop + "] companytype=" + row.getLong("companytype.id")
                    + " departmenttype=" + row.getLong("departmenttype.id"));
        }
        return lines;
    }

    /**
     * numbers BILLNO：按编码规则为本单新设组织编号，跳过行政组织中已用的编号
     */
    private static void numbers(String[] args, PrintStream out) {
        // Only rows of the add change type are numbered; other rows of the bill are left alone.
        DynamicObject bill = loadBill(args[0]);
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter addFilter = new QFilter("billid", "=", bill.getLong("id"));
        addFilter.and(new QFilter("changetype", "=", EntryEntityEnum.addEntry.getChangeTypeId()));
        List<DynamicObject> addDys = new ArrayList<>(Arrays.asList(entryHelper.loadDynamicObjectArray(new QFilter[]{addFilter})));
        if (addDys.isEmpty()) {
            // 本单没有新设组织：输入有误
            throw new IllegalArgumentException("bill " + args[0] + " has no added org");
        }
        // One HR admin-org object per add row, in the same order, as setOrgNumber receives the two
        // lists side by side.
        List<DynamicObject> adminorgHrDys = addDys.stream().map(AdminOrgBatchChgHelper::getAdminorgHrDy)
                .collect(Collectors.toCollection(ArrayList::new));
        // Numbers already present on add rows, empty ones excluded, passed so setOrgNumber can
        // avoid handing them out again.
        List<String> numberList = addDys.stream().map(dy -> dy.getString("number"))
                .filter(number -> !HRStringUtils.isEmpty(number)).collect(Collectors.toList());
        OrgBatchBillSaveHelper.setOrgNumber(addDys, adminorgHrDys, numberList);
        // The numbered add rows are saved back before being printed, so a later command sees the
        // new numbers.
        entryHelper.save(addDys.toArray(new DynamicObject[0]));
        addDys.forEach(dy -> out.println("id=" + dy.getLong("id") + " name=" + dy.getString("name") + " number=" + dy.getString("number")));
    }
}
