package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.OpResult;

/**
 * The start: plays the host. Reads one input file (see README), runs its steps through the module's real
 * plug-ins on the host stand-in, and prints what each step showed or returned.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        JSONObject settings = input.getJSONObject("settings");
        if (settings != null) {
            settings.forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
        }
        Host.reset();
        JSONArray steps = input.getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("== " + (i + 1) + ". " + (step.containsKey("title") ? step.getString("title") : step.toJSONString()));
            run(step);
        }
    }

    private static void run(JSONObject step) {
        if (step.containsKey("store")) {
            for (Object row : step.getJSONArray("rows")) {
                Host.store(step.getString("store"), castMap(row));
            }
            System.out.println("stored " + step.getJSONArray("rows").size() + " " + step.getString("store"));
        } else if (step.containsKey("operation")) {
            String entity = step.getString("entity");
            List<DynamicObject> objs = new ArrayList<>();
            for (Object row : step.getJSONArray("rows") == null ? new JSONArray() : step.getJSONArray("rows")) {
                objs.add(Host.create(entity, castMap(row)));
            }
            for (Object number : step.getJSONArray("numbers") == null ? new JSONArray() : step.getJSONArray("numbers")) {
                objs.add(Host.find(entity, (String) number));
            }
            OpResult result = Host.runOperation(entity, step.getString("operation"), objs.toArray(new DynamicObject[0]));
            System.out.println(step.getString("operation") + " " + result);
        } else if (step.containsKey("print")) {
            for (DynamicObject obj : Host.load(step.getString("print"))) {
                System.out.println(Host.json(Host.dump(obj)));
            }
        } else {
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }
}
