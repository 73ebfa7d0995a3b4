// Stand-in for the evaluation-service library's link service: the evaluation link is built from the
// parameters set, in the order set; the sign-in page it leads to is not rebuilt.
package kd.hrmp.bes.business.domain.login.link;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import kd.hrmp.bes.business.domain.login.link.bo.GenEvalLinkParam;

public class EvalLinkService {
    public String genEvalLink(GenEvalLinkParam param) {
        StringJoiner query = new StringJoiner("&", "http://localhost/soeem/evallink?", "");
        param.params().forEach((name, value) -> {
            if (value != null) {
                query.add(name + "=" + URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
            }
        });
        return query.toString();
    }
}
