// Stand-in for the app's API server: its catalogue (modules, libraries, factors, questions, standards, alert), read from catalog.json.
package stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Catalog {
    String alert;
    List<Module> modules = new ArrayList<>();
    List<Library> libraries = new ArrayList<>();

    static class Module {
        long id;
        String name, image;
        double fee;
        int forSex, forMarried, grouping;
    }

    static class Library {
        long id, moduleId;
        String name, summary, intro, guide, comment, image, bgColor, fontColor;
        int type;
        boolean recommended;
        int hasChart, hasExpert, hasChat, hasExtend, hasRecommendLib;
        String extendLink, recommendTips;
        List<Factor> factors = new ArrayList<>();
    }

    static class Factor {
        long id;
        String name, intro;
        int displayMode;
        List<Question> questions = new ArrayList<>();
        List<Standard> standards = new ArrayList<>();
    }

    static class Question {
        long id;
        String content;
        int type, isLastQuestion;
        List<Option> options = new ArrayList<>();
    }

    static class Option {
        long id;
        String text;
        double score;
        int nextQuestionId;
    }

    static class Standard {
        long id;
        String name, image, result, advise, adviseImg;
        double min, max;
        int scoreLevel, normalLevel;
    }

    static Catalog load() throws IOException {
        InputStream in = Catalog.class.getResourceAsStream("/catalog.json");
        if (in == null) {
            throw new IOException("catalog.json not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Catalog.class);
        }
    }

    Module module(long id) {
        for (Module m : modules) {
            if (m.id == id) return m;
        }
        return null;
    }

    Library library(long id) {
        for (Library l : libraries) {
            if (l.id == id) return l;
        }
        return null;
    }

    List<Library> librariesOf(long moduleId) {
        List<Library> list = new ArrayList<>();
        for (Library l : libraries) {
            if (l.moduleId == moduleId) list.add(l);
        }
        return list;
    }

    static Factor factor(Library lib, long id) {
        for (Factor f : lib.factors) {
            if (f.id == id) return f;
        }
        return null;
    }

    static Question question(Factor factor, long id) {
        for (Question q : factor.questions) {
            if (q.id == id) return q;
        }
        return null;
    }

    /** The factor's standard whose [min, max] holds the sum, or null. */
    static Standard standardFor(Factor factor, double sum) {
        for (Standard s : factor.standards) {
            if (sum >= s.min && sum <= s.max) return s;
        }
        return null;
    }
}
