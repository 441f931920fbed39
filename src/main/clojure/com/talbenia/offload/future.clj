(ns com.talbenia.offload.future
  "Offloads a call of a named function to a worker JVM and prints what came
  back."
  (:require [clojure.edn :as edn]
            [com.talbenia.offload.jar :refer [deserialize make-jar serialize]])
  (:import (java.io File)))

(defn local-stream
  "Returns a future of the response {:result :out :err} of a worker started
  from the jar at jar-path, that runs f after requiring the namespace ns."
  [jar-path ns f]
  (future
    (let [process (.start (ProcessBuilder. ["java" "-cp" jar-path "com.talbenia.offload.stream_runner"]))
          err (future (slurp (.getErrorStream process)))]
      (with-open [in (.getOutputStream process)]
        (.write in ^bytes (serialize {:ns ns :fx f})))
      (let [out (.readAllBytes (.getInputStream process))
            exit (.waitFor process)]
        (when-not (zero? exit)
          (throw (ex-info (str "worker exited with " exit ": " @err) {:exit exit})))
        (deserialize out)))))

(defn -main
  "Offloads the call of the function named fn-name on args, each read as
  EDN, and prints what the worker printed, then what it returned."
  [fn-name & args]
  (let [sym (symbol fn-name)
        jar (doto (File/createTempFile "offload" ".jar") .deleteOnExit)
        {:keys [result out err]} @(local-stream (make-jar (str jar))
                                                (namespace sym)
                                                (apply partial (requiring-resolve sym) (map edn/read-string args)))]
    (print out)
    (flush)
    (binding [*out* *err*]
      (print err)
      (flush))
    (prn result))
  (shutdown-agents))
