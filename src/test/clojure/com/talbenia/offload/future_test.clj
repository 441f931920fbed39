(ns com.talbenia.offload.future-test
  (:require [clojure.java.shell :refer [sh]]
            [clojure.test :refer [deftest is]]
            [com.talbenia.offload.future :refer [local-stream]]))

(deftest prints-what-the-worker-printed-and-returned
  (is (= "hi\nnil\n" (:out (sh "java" "-cp" (System/getProperty "java.class.path")
                               "com.talbenia.offload.future" "clojure.core/println" "hi")))))

(deftest a-failed-worker-fails-the-future
  (is (thrown-with-msg? Exception #"Could not find or load main class"
                        @(local-stream "no-such.jar" nil +))))
