(ns com.talbenia.offload.stream-runner-test
  (:require [clojure.java.shell :refer [sh]]
            [clojure.test :refer [deftest is testing]]
            [com.talbenia.offload.jar :refer [deserialize serialize]]))

(defn chatty
  "Prints to *out* and *err*, then returns what (f) returns."
  [f]
  (print "to out")
  (binding [*out* *err*]
    (print "to err"))
  (f))

(defn- run-worker
  "Runs the worker's main in another JVM on in; :out is bytes."
  [in]
  (sh "java" "-cp" (System/getProperty "java.class.path") "com.talbenia.offload.stream_runner"
      :in in :out-enc :bytes))

(defn- respond
  "Returns the worker's response to calling chatty on f."
  [f]
  (deserialize (:out (run-worker (serialize {:ns "com.talbenia.offload.stream-runner-test"
                                             :fx (partial #'chatty f)})))))

(deftest runs-one-request
  (testing "returns the value and the printed text"
    (is (= {:result 42 :out "to out" :err "to err"} (respond (partial #'+ 40 2)))))
  (testing "a throwable is the result, and the printed text is kept"
    (let [{:keys [result out err]} (respond (partial #'/ 1 0))]
      (is (instance? ArithmeticException result))
      (is (= ["to out" "to err"] [out err]))))
  (testing "empty input is not a request"
    (is (not= 0 (:exit (run-worker (byte-array 0)))))))
