/*
 * Caches one EvalPaperDraw per page id in a static concurrent map, built on the first request from
 * that page's show parameter. Each entry stays until removeCache is called for that page.
 */
package kd.sihc.soeem.business.formservice.evalonline.draw;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;

/**
 * Keeps one paper drawer per paper page, built from the page's show parameter.
 */
public final class EvalPaperDrawFactory {
    private static final Map<String, EvalPaperDraw> DRAWS = new ConcurrentHashMap<>();

    private EvalPaperDrawFactory() {
    }

    public static EvalPaperDraw getEvalPaperDrawInstance(FormShowParameter showParameter) {
        // Later calls with the same page id return the first drawer, even when their show
        // parameter differs.
        return DRAWS.computeIfAbsent(showParameter.getPageId(), pageId -> new EvalPaperDraw(showParameter));
    }

    public static void removeCache(FormShowParameter showParameter) {
        DRAWS.remove(showParameter.getPageId());
    }
}
